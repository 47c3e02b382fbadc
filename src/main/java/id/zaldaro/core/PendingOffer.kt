package id.zaldaro.core

import id.zaldaro.core.transfer.IncomingOffer
import kotlinx.coroutines.CompletableDeferred

/**
 * Tawaran masuk yang menunggu keputusan penerima: "Terima", "Tolak" atau "Blokir".
 */
class PendingOffer internal constructor(
    val transferId: String,
    val offer: IncomingOffer,
    val trusted: Boolean,
    private val decision: CompletableDeferred<Boolean>,
    private val onTrust: () -> Unit,
    private val onBlock: () -> Unit,
) {
    /** [trustDevice] — catat pengirim ini sebagai perangkat tepercaya. */
    fun accept(trustDevice: Boolean = false) {
        // The trust callback runs before the decision completes, so trust is recorded before the
        // waiting side resumes.
        if (trustDevice) onTrust()
        decision.complete(true)
    }

    fun reject() {
        // Only the first of accept, reject or block settles the decision. Later calls leave it
        // unchanged.
        decision.complete(false)
    }

    /** Tolak dan blokir pengirim. */
    fun block() {
        onBlock()
        decision.complete(false)
    }
}
