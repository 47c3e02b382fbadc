/*
 * Turns a relay WebSocket into a blocking byte stream pair plus a small JSON control channel.
 * Binary frames arrive on the listener callbacks and are queued; the input stream drains that
 * queue on the reader's thread, while the output stream buffers writes and sends them as binary
 * frames on flush. Text frames carry control messages: pairing and waiting signals complete
 * futures, code replies finish a pending requestCode call, and challenges get an HMAC proof when a
 * host key is set. Every close, failure or server error goes through fail, which fails all pending
 * futures and queues an end marker so blocked readers wake.
 */
package id.zaldaro.core.relay

import id.zaldaro.core.ShortCode
import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.protocol.FrameCodec

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Soket mentah atas WebSocket relay. Menjadi InputStream/OutputStream agar pemegang secure
 * channel tidak perlu tahu semuanya berjalan lewat internet.
 */
class RelayConnection(
    private val webSocket: WebSocket,
    private val hostKey: KeyPair? = null,
) : WebSocketListener(), Closeable {
    /**
     * Filled by the listener thread, drained by input; the shared EOF array marks end of stream.
     */
    private val incoming = LinkedBlockingQueue<ByteArray>()
    /**
     * Completed when the server reports a peer; failed by fail.
     */
    internal val paired = CompletableFuture<Unit>()

    /** Di-complete saat pasangan (peer) belum datang; error bila koneksi putus sebelumnya. */
    internal val waiting = CompletableFuture<Unit>()

    /**
     * Set only while requestCode is waiting, so onText knows where to deliver a code reply.
     */
    @Volatile
    private var pendingCode: CompletableFuture<ShortCode>? = null

    /**
     * First error recorded by fail; flush rethrows it instead of sending.
     */
    @Volatile
    private var closedError: IOException? = null

    /** Batas menunggu data berikutnya saat menerima, dalam milidetik. */
    @Volatile
    var readTimeoutMs: Long = 180_000

    /**
     * Serves bytes from one received frame at a time; pos indexes the next unread byte of current.
     */
    val input: InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var pos = 0

        // Skips exhausted or empty frames. EOF is matched by identity, so a real empty frame is
        // passed over, and it is put back so every later read also returns end of stream instead
        // of waiting for the timeout.
        private fun fill(): Boolean {
            while (pos >= current.size) {
                val next = incoming.poll(readTimeoutMs, TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Tidak ada data dari perangkat lain")
                if (next === EOF) {
                    incoming.put(EOF)
                    return false
                }
                current = next
                pos = 0
            }
            return true
        }

        // Masking turns a byte such as -1 into 255, keeping it distinct from the -1 end result.
        override fun read(): Int = if (fill()) current[pos++].toInt() and 0xff else -1

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            // Never crosses a frame boundary, so a read can return fewer than len bytes even when
            // more frames are queued.
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }
    }

    val output: OutputStream = object : OutputStream() {
        private val buffer = ByteArrayOutputStream()

        // Single-byte writes only buffer; they are sent on the next flush or array write past the
        // threshold.
        override fun write(b: Int) {
            buffer.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            buffer.write(b, off, len)
            // Once 65536 or more bytes are buffered, the whole buffer goes out as one frame.
            if (buffer.size() >= FLUSH_THRESHOLD) flush()
        }

        override fun flush() {
            if (buffer.size() == 0) return
            // Tahan penulis bila antrean kirim WebSocket sudah terlalu penuh.
            while (webSocket.queueSize() > SEND_QUEUE_HIGH_WATER) {
                closedError?.let { throw it }
                Thread.sleep(10)
            }
            // Checked again because the connection may have failed while the queue drained.
            closedError?.let { throw it }
            if (!webSocket.send(buffer.toByteArray().toByteString())) {
                throw RelayException("Koneksi relay terputus")
            }
            // Cleared only after send accepts the frame; a refused send leaves the bytes buffered.
            buffer.reset()
        }

        override fun close() = flush()
    }

    override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onBinary(bytes)

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the peer's close handshake with the normal closure code.
        webSocket.close(1000, null)
        fail(RelayException("Koneksi relay ditutup"))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = fail(RelayException("Koneksi relay ditutup"))

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        fail(RelayException("Tidak bisa terhubung ke server relay", t))

    internal fun onBinary(bytes: ByteString) {
        incoming.put(bytes.toByteArray())
    }

    internal fun onText(text: String) {
        // Text that is not a JSON object is ignored.
        val msg = runCatching { FrameCodec.json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return
        when (msg["type"]?.jsonPrimitive?.content) {
            "paired" -> paired.complete(Unit)
            "waiting" -> waiting.complete(Unit)
            "code" -> {
                val code = msg["code"]?.jsonPrimitive?.contentOrNull
                // expiresIn is in seconds, defaulting to ten minutes; 300 gives an expiry 300000
                // ms from now.
                val expiresIn = msg["expiresIn"]?.jsonPrimitive?.longOrNull ?: 10 * 60L
                // A code reply with no request in progress is dropped.
                val pending = pendingCode ?: return
                if (code == null) pending.completeExceptionally(
                    RelayException("Server tidak bisa membuat kode saat ini"),
                ) else pending.complete(ShortCode(code, System.currentTimeMillis() + expiresIn * 1000))
            }
            "challenge" -> {
                // Without a host key the challenge is left unanswered.
                val key = hostKey ?: return
                // A missing key or nonce, or bad base64, throws here and fails the whole
                // connection.
                runCatching {
                    answerChallenge(
                        key = key,
                        serverKey = msg.getValue("key").jsonPrimitive.content,
                        nonce = msg.getValue("nonce").jsonPrimitive.content,
                    )
                }.onSuccess { webSocket.send(it) }
                    .onFailure { fail(RelayException("Tantangan server relay tidak valid", it)) }
            }
            "error" -> fail(RelayException(errorText(msg["code"]?.jsonPrimitive?.content)))
        }
    }

    /**
     * Blocks up to 10 seconds for the server's code reply; one request at a time, since a second
     * call replaces pendingCode.
     */
    fun requestCode(): ShortCode {
        val pending = CompletableFuture<ShortCode>()
        pendingCode = pending
        if (!webSocket.send("""{"type":"code_request"}""")) {
            throw RelayException("Koneksi relay terputus")
        }
        return try {
            pending.get(10, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // IOExceptions from fail propagate unchanged; other causes are wrapped.
            throw (e.cause as? IOException ?: RelayException("Gagal membuat kode", e.cause))
        } catch (e: TimeoutException) {
            throw RelayException("Server relay tidak menjawab. Perbarui server atau coba lagi.")
        } finally {
            // Cleared so a reply arriving after the timeout is dropped.
            pendingCode = null
        }
    }

    internal fun fail(e: IOException) {
        // Keeps the first error; later failures still wake futures and readers.
        if (closedError == null) closedError = e
        pendingCode?.completeExceptionally(e)
        waiting.completeExceptionally(e)
        paired.completeExceptionally(e)
        // Bangunkan penerima yang sedang menunggu data.
        incoming.put(EOF)
    }

    override fun close() {
        webSocket.close(1000, null)
        fail(RelayException("Koneksi ditutup"))
    }

    companion object {
        /**
         * A distinct array instance, so only this marker, not any empty frame, means end of
         * stream.
         */
        private val EOF = ByteArray(0)
        private const val FLUSH_THRESHOLD = 64 * 1024

        /** Berhenti menulis di atas 4 MB tertunggak. */
        private const val SEND_QUEUE_HIGH_WATER = 4L shl 20

        /**
         * Keys an HMAC-SHA256 with the DH secret between the host key and the server's base64url
         * key, hashes the fixed label then the nonce, and returns an auth message with the host
         * public key and proof as unpadded base64url.
         */
        internal fun answerChallenge(key: KeyPair, serverKey: String, nonce: String): String {
            val decoder = Base64.getUrlDecoder()
            val proof = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(dh(key, decoder.decode(serverKey)), "HmacSHA256"))
                update("zaldaro-relay-auth".toByteArray())
                doFinal(decoder.decode(nonce))
            }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return buildJsonObject {
                put("type", "auth")
                put("key", encoder.encodeToString(key.publicKey))
                put("proof", encoder.encodeToString(proof))
            }.toString()
        }

        /**
         * Unknown or null codes fall back to the generic rejection message.
         */
        fun errorText(code: String?): String = when (code) {
            "auth_required" -> "Versi aplikasi terlalu lama untuk server ini. Perbarui Zaldaro."
            "auth_failed", "room_claimed" -> "Server relay menolak: ruang ini sudah dipakai perangkat lain dengan kunci berbeda."
            "busy" -> "Server relay sedang penuh, coba lagi nanti."
            "no_host" -> "Perangkat tujuan sedang tidak online. Pastikan Zaldaro terbuka di sana."
            else -> "Permintaan ditolak server relay"
        }
    }
}
