package id.zaldaro.core

import id.zaldaro.core.protocol.FileMeta

/** State of a single transfer (outgoing or incoming). */
data class TransferState(
    val id: String,
    val direction: Direction,
    val peerName: String,
    val files: List<FileMeta>,
    val status: TransferStatus,
    val transferred: Long = 0L,
    val total: Long = files.sumOf { it.size },
    val verificationCode: String? = null,
    /** True once the peer's key has been verified. */
    val keyVerified: Boolean = false,
    /** Raw public key of the peer, once known. */
    val peerPublicKey: ByteArray? = null,
    /** Whether this transfer travels through the relay. */
    val viaRelay: Boolean = false,
    /** Whether this transfer travels over the nearby connection. */
    val viaNearby: Boolean = false,
    val message: String? = null,
    /** Per-file resolved locations. */
    val locations: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    /** When the transfer started. */
    val startedAt: Long? = null,
    /** When the transfer finished. */
    val finishedAt: Long? = null,
) {
    // Only Connecting, WaitingForAccept and Transferring count as active; every other status is
    // treated as settled. Unlike durationMs, which stays null until startedAt is set and measures
    // against the current clock until finishedAt exists, this depends on status alone.
    val isActive: Boolean
        get() = status == TransferStatus.Connecting ||
            status == TransferStatus.WaitingForAccept ||
            status == TransferStatus.Transferring

    /** How long the transfer took (or has taken so far), once started. */
    val durationMs: Long?
        get() = startedAt?.let { (finishedAt ?: System.currentTimeMillis()) - it }
}
