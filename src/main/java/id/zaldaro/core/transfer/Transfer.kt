package id.zaldaro.core.transfer

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.Answer
import id.zaldaro.core.protocol.Done
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.Offer
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** A file to send. */
interface FileSource {
    val meta: FileMeta
    fun open(): InputStream
}

/** Where one received file goes; [commit] returns its final location. */
interface FileSink {
    val output: OutputStream
    fun commit(): String
    fun abort()
}

fun interface FileSinkFactory {
    fun create(meta: FileMeta): FileSink
}

fun interface ProgressListener {
    fun onProgress(done: Long, total: Long)
}

class IncomingOffer(
    val peerName: String,
    val peerFingerprint: String,
    val peerPublicKey: ByteArray,
    val files: List<FileMeta>,
    val verificationCode: String,
    /** True when this continues a partial that an interrupted connection left. */
    val resuming: Boolean,
)

/** What an interrupted receive kept: files stored so far, and the open sink of the current one. */
class PartialReceive internal constructor(val files: List<FileMeta>) {
    internal val locations = mutableListOf<String>()
    internal var sink: FileSink? = null

    /** Bytes of the current file ([locations].size) written so far. */
    var offset = 0L
        internal set

    val received: Long get() = files.take(locations.size).sumOf { it.size } + offset

    fun abort() {
        sink?.abort()
        sink = null
    }
}

/** Lets the node park a receive whose connection dropped, and hand it to the reconnect. */
interface ResumeHooks {
    fun begin(peerFingerprint: String, transferId: String, files: List<FileMeta>): PartialReceive?
    fun suspend(partial: PartialReceive)
    fun end()
}

sealed class TransferOutcome {
    class Completed(val locations: List<String>) : TransferOutcome()
    object Rejected : TransferOutcome()
    class Failed(val message: String) : TransferOutcome()
}

private const val CHUNK = 64 * 1024

/**
 * Offers [files], streams them from where the receiver asks, and waits for its [Done]. A peer
 * that closes the connection ends the transfer as Failed; other I/O errors are thrown, so the
 * caller can reconnect with the same [transferId].
 */
fun sendFiles(
    channel: SecureChannel,
    files: List<FileSource>,
    progress: ProgressListener,
    transferId: String,
): TransferOutcome = try {
    val metas = files.map { it.meta }
    channel.send(FrameCodec.encode(Offer(transferId, metas)))
    val answer = FrameCodec.decode<Answer>(channel.receive())
    if (!answer.accept) {
        TransferOutcome.Rejected
    } else {
        val total = metas.sumOf { it.size }
        var done = metas.take(answer.file).sumOf { it.size } + answer.offset
        progress.onProgress(done, total)
        val buffer = ByteArray(CHUNK)
        for (i in answer.file until files.size) {
            files[i].open().use { stream ->
                var left = metas[i].size
                if (i == answer.file) {
                    stream.skipNBytes(answer.offset)
                    left -= answer.offset
                }
                while (left > 0) {
                    val n = stream.read(buffer, 0, minOf(CHUNK.toLong(), left).toInt())
                    if (n < 0) throw IOException("File ${metas[i].name} berubah saat dikirim")
                    channel.send(buffer.copyOf(n))
                    left -= n
                    done += n
                    progress.onProgress(done, total)
                }
            }
        }
        FrameCodec.decode<Done>(channel.receive())
        TransferOutcome.Completed(metas.map { it.name })
    }
} catch (e: EOFException) {
    TransferOutcome.Failed("Penerima menghentikan pengiriman")
}

/**
 * Answers one offer: [decide] says whether to take it, each file goes to a sink of
 * [sinkFactory]. A dropped connection after data began hands the partial to [hooks] and
 * rethrows; a sender that closes the connection ends it as Failed.
 */
fun receiveFiles(
    channel: SecureChannel,
    peerName: String,
    platform: String,
    decide: (IncomingOffer) -> Boolean,
    sinkFactory: FileSinkFactory,
    progress: ProgressListener,
    hooks: ResumeHooks,
): TransferOutcome {
    val offer = FrameCodec.decode<Offer>(channel.receive())
    val fingerprint = fingerprintOf(channel.remoteStatic)
    val resumed = hooks.begin(fingerprint, offer.transferId, offer.files)
    val incoming = IncomingOffer(peerName, fingerprint, channel.remoteStatic, offer.files, channel.verificationCode, resumed != null)
    if (!decide(incoming)) {
        resumed?.abort()
        hooks.end()
        channel.send(FrameCodec.encode(Answer(false)))
        return TransferOutcome.Rejected
    }
    val partial = resumed ?: PartialReceive(offer.files)
    val total = offer.files.sumOf { it.size }
    try {
        channel.send(FrameCodec.encode(Answer(true, partial.locations.size, partial.offset)))
        progress.onProgress(partial.received, total)
        while (partial.locations.size < offer.files.size) {
            val meta = offer.files[partial.locations.size]
            val sink = partial.sink ?: sinkFactory.create(meta).also { partial.sink = it }
            while (partial.offset < meta.size) {
                val chunk = channel.receive()
                if (chunk.size > meta.size - partial.offset) throw IOException("Pengirim mengirim data berlebih")
                sink.output.write(chunk)
                partial.offset += chunk.size
                progress.onProgress(partial.received, total)
            }
            sink.output.close()
            partial.locations += sink.commit()
            partial.sink = null
            partial.offset = 0
        }
        progress.onProgress(total, total)
        channel.send(FrameCodec.encode(Done()))
        hooks.end()
        return TransferOutcome.Completed(partial.locations.toList())
    } catch (e: EOFException) {
        partial.abort()
        hooks.end()
        return TransferOutcome.Failed("Pengirim menghentikan pengiriman")
    } catch (e: IOException) {
        hooks.suspend(partial)
        throw e
    }
}
