/*
 * Connects to a relay over HTTP and WebSocket so two parties can pair in a shared room. A host
 * must claim the room derived from its own public key, and then blocks until the connection
 * reports waiting and after that paired. A guest blocks only until paired. lookupCode trades a
 * short code for a 32-byte key with a plain GET. Socket events are handed through a future to a
 * RelayConnection built after the socket exists, and a failed wait closes the connection before
 * rethrowing.
 */
package id.zaldaro.core.relay

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.sha256
import id.zaldaro.core.protocol.FrameCodec
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class RelayClient(
    /** Kontrak: baseUrl itu origin relay, TANPA path /ws. */
    val baseUrl: String,
    private val http: OkHttpClient = defaultClient,
) {
    /**
     * A trailing slash is dropped, https becomes wss, http becomes ws, and /ws is appended. Any
     * other scheme passes through with only /ws added.
     */
    private val wsUrl: String =
        baseUrl.trimEnd('/')
            .replaceFirst(Regex("^https://"), "wss://")
            .replaceFirst(Regex("^http://"), "ws://") + "/ws"

    fun host(
        room: String,
        key: KeyPair,
        onOpen: (RelayConnection) -> Unit = {},
        /** Dipanggil saat relay sudah siap tapi belum ada tamu. */
        onWaiting: () -> Unit = {},
    ): RelayConnection {
        // A host can only open the room that roomFor derives from its own key pair.
        require(roomFor(key.publicKey) == room) { "Ruang tidak cocok dengan kunci" }
        val conn = open(room, "host", key)
        // onOpen runs before any blocking, so the caller holds the connection (for example to
        // close it) while this thread waits.
        onOpen(conn)
        await(conn.waiting, conn)
        onWaiting()
        // Neither wait has a timeout here; a failure in either closes the connection inside await.
        await(conn.paired, conn)
        return conn
    }

    /** Tukar kode pendek jadi kunci 32-byte (base64url di jawaban relay). */
    fun lookupCode(code: String): ByteArray {
        val base = baseUrl.trimEnd('/')
        val req = Request.Builder().url("$base/api/code/$code").build()
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw RelayException("Tidak bisa terhubung ke server relay", e)
        }
        resp.use {
            return when (it.code) {
                200 -> {
                    // An empty body fails to parse and ends as the invalid-response error.
                    val body = it.body.string()
                    // A parse error, a missing "key" field, text that is not base64url, or a
                    // decoded length other than 32 all become the invalid-response error.
                    runCatching {
                        val o = FrameCodec.json.parseToJsonElement(body).jsonObject
                        Base64.getUrlDecoder().decode(o.getValue("key").jsonPrimitive.content)
                    }
                        .getOrNull()
                        ?.takeIf { k -> k.size == 32 }
                        ?: throw RelayException("Jawaban server relay tidak valid")
                }
                404 -> throw RelayException("Kode tidak ditemukan atau sudah kedaluwarsa. Minta kode baru ke penerima.")
                429 -> throw RelayException("Terlalu banyak percobaan. Tunggu beberapa menit.")
                else -> throw RelayException("Server relay menolak (HTTP ${it.code})")
            }
        }
    }

    fun guest(room: String): RelayConnection {
        // No key is passed, so the URL has no v=2 and the connection gets a null host key.
        val conn = open(room, "guest")
        await(conn.paired, conn)
        return conn
    }

    // Koneksi dibagi lewat future: koneksi baru ada SETELAH `newWebSocket`
    // mengembalikan, padahal dispatcher bisa saja sudah memanggil onOpen di thread lain.
    private fun open(room: String, role: String, hostKey: KeyPair? = null): RelayConnection {
        // Only host connections add "&v=2"; room and role go into the query as given.
        val req = Request.Builder().url("$wsUrl?room=$room&role=$role${if (hostKey != null) "&v=2" else ""}").build()
        val ready = CompletableFuture<RelayConnection>()
        // Each callback blocks in ready.get() until ready.complete below, so events that arrive
        // before the RelayConnection exists wait instead of hitting a missing object.
        val okSocket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) =
                ready.get().onOpen(webSocket, response)

            override fun onMessage(webSocket: WebSocket, text: String) =
                ready.get().onMessage(webSocket, text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                ready.get().onMessage(webSocket, bytes)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
                ready.get().onClosing(webSocket, code, reason)

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                ready.get().onClosed(webSocket, code, reason)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                ready.get().onFailure(webSocket, t, response)
        })
        val conn = RelayConnection(okSocket, hostKey)
        // This releases any listener thread already blocked in ready.get().
        ready.complete(conn)
        return conn
    }

    private fun await(future: CompletableFuture<Unit>, conn: RelayConnection) {
        try {
            future.get()
        } catch (e: ExecutionException) {
            conn.close()
            // An IOException cause is rethrown as it is; any other cause is wrapped in a
            // RelayException that keeps it.
            throw e.cause as? IOException ?: RelayException("Relay gagal", e.cause)
        } catch (e: InterruptedException) {
            conn.close()
            throw e
        }
    }

    companion object {
        /**
         * A read timeout of 0 disables OkHttp's read timeout, so a host socket idle while waiting
         * for a guest is kept alive by the 25-second pings alone.
         */
        val defaultClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }

        /** Nama ruang: 16 byte pertama SHA-256("zaldaro-room", kunci publik), base64url tanpa padding. */
        fun roomFor(publicKey: ByteArray): String {
            // Keeping 16 of the 32 digest bytes gives a name of 22 base64url characters without
            // padding.
            val digest = sha256("zaldaro-room".toByteArray(), publicKey).copyOf(16)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }
    }
}
