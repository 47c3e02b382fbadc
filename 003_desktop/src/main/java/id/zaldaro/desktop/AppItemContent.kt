package id.zaldaro.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TransferState

/**
 * Transfer row for one LazyList item: works out from the trusted and blocked
 * lists whether the peer can still be accepted or blocked, and remembers the
 * callbacks handed to TransferRow.
 */
@androidx.compose.runtime.Composable
fun LazyItemScope.AppItemContent(
    index: Int,
    items: List<TransferState>,
    node: ZaldaroNode,
    trusted: androidx.compose.runtime.State<List<id.zaldaro.core.TrustedDevice>>,
    blocked: androidx.compose.runtime.State<List<id.zaldaro.core.TrustedDevice>>,
) {
    val t = items[index]
    val key = t.peerPublicKey
    // contentEquals compares the key bytes, not array identity; a peer without a key cannot be
    // accepted.
    val canAccept = key != null && trusted.value.none { it.publicKeyBytes.contentEquals(key) }
    // Keyed on t, so a new TransferState object rebuilds these callbacks.
    val onAccept = androidx.compose.runtime.remember(key, node, t) { offerAction(key, node, t) }
    // Blocking is offered only for incoming transfers from keyed peers not already in blocked.
    val canBlock = key != null && t.direction == id.zaldaro.core.Direction.Receive &&
        blocked.value.none { it.publicKeyBytes.contentEquals(key) }
    // Checked again because the lambda captures key as nullable.
    val onBlock = androidx.compose.runtime.remember(key, node, t) { { if (key != null) node.block(key, t.peerName) } }
    val onCancel = androidx.compose.runtime.remember(node, t) { { node.cancel(t.id) } }
    TransferRow(t, canAccept, onAccept, canBlock, onBlock, onCancel)
}
