/*
 * Runs one send session for transfer id, reconnecting after I/O failures with the delays in
 * RETRY_DELAYS_MS. Each attempt opens a link, registers its closeable in sockets, performs the
 * secure handshake, records the peer details and sends the files. finish or fail ends the
 * transfer, and the sockets entry is removed on every exit.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.sendFiles
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Alur satu sesi pengiriman dengan sambung ulang.
 *
 * Kunci identitas penerima (pinnedKey) dari sambungan pertama disematkan,
 * sehingga setiap upaya menyambung ulang memakai identitas yang sama.
 * Sambung ulang hanya dicoba setelah penerima mulai menerima data.
 */
internal suspend fun ZaldaroNode.sendViaRoutine(
    target: SendTarget,
    connect: () -> Link,
    id: String,
    files: List<FileSource>,
) {
    // Created once, so every attempt passes the same transferId to sendFiles.
    val transferId = UUID.randomUUID().toString()
    var pinnedKey = target.expectedKey
    var started = false
    var attempt = 0
    var resumeAfter: IOException? = null
    try {
        outer@ while (true) {
            // A pending reconnect is abandoned if the transfer was cancelled during the delay, and
            // the last I/O error is reported.
            if (resumeAfter != null) {
                if (id in cancelled) {
                    fail(id, resumeAfter); sockets.remove(id); return
                }
                sockets.remove(id)
                resumeAfter = null
            }
            try {
                val link = connect()
                sockets[id] = link.closeable
                link.closeable.use {
                    val channel = SecureChannel.initiate(
                        link.input, link.output, identity, hello, pinnedKey,
                    )
                    if (pinnedKey == null) pinnedKey = channel.remoteStatic
                    val peerHello = FrameCodec.decodeHello(channel.remoteHello)
                    modify(id) {
                        it.copy(
                            peerName = peerHello.name, status = TransferStatus.WaitingForAccept,
                            verificationCode = channel.verificationCode,
                            peerPublicKey = channel.remoteStatic,
                            viaRelay = link.viaRelay, viaNearby = link.viaNearby,
                            message = null,
                        )
                    }
                    val progress = progressUpdater(id)
                    // The progress callback sets started, and only after that do later I/O
                    // failures become retryable.
                    val outcome = sendFiles(channel, files, { transferred, total ->
                        started = true
                        progress.onProgress(transferred, total)
                    }, transferId = transferId)
                    finish(id, outcome)
                }
                sockets.remove(id)
                break@outer
            } catch (e: IOException) {
                // The transfer ends if it was cancelled, if no progress had arrived, or if every
                // retry delay is used up. Otherwise the error is kept and the loop reconnects.
                if (id in cancelled || !started || attempt >= RETRY_DELAYS_MS.size) {
                    fail(id, e); sockets.remove(id); return
                }
                resumeAfter = e
            } catch (e: Exception) {
                // Non-I/O exceptions are never retried.
                fail(id, e); sockets.remove(id); return
            }
            // attempt is incremented before the message, so the first retry reads 1/N.
            val delayMs = RETRY_DELAYS_MS[attempt++]
            modify(id) {
                it.copy(
                    status = TransferStatus.Connecting,
                    message = "Koneksi terputus, menyambung ulang (${attempt}/${RETRY_DELAYS_MS.size})…",
                )
            }
            delay(delayMs)
        }
    } catch (e: Throwable) {
        // Soket sesi tetap dilepas bila alur berhenti karena galat tak terduga.
        sockets.remove(id)
        // Errors from outside the per-attempt try, such as from delay, are rethrown after the
        // socket entry is removed.
        throw e
    }
}
