package id.zaldaro.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import id.zaldaro.core.Direction
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TransferState
import id.zaldaro.core.TrustedDevice

/**
 * Transfer row for one LazyList item: works out from the trusted and blocked
 * lists whether the peer can still be accepted or blocked, and remembers the
 * callbacks handed to TransferRow.
 */
@Composable
fun LazyItemScope.AppItemContent(
    index: Int,
    items: List<TransferState>,
    node: ZaldaroNode,
    trusted: State<List<TrustedDevice>>,
    blocked: State<List<TrustedDevice>>,
) {
    val t = items[index]
    val key = t.peerPublicKey
    // contentEquals compares the key bytes, not array identity; a peer without a key cannot be
    // accepted.
    val canAccept = key != null && trusted.value.none { it.publicKeyBytes.contentEquals(key) }
    // Keyed on t, so a new TransferState object rebuilds these callbacks.
    val onAccept = remember(key, node, t) { offerAction(key, node, t) }
    // Blocking is offered only for incoming transfers from keyed peers not already in blocked.
    val canBlock = key != null && t.direction == Direction.Receive &&
        blocked.value.none { it.publicKeyBytes.contentEquals(key) }
    // Checked again because the lambda captures key as nullable.
    val onBlock = remember(key, node, t) { { if (key != null) node.block(key, t.peerName) } }
    val onCancel = remember(node, t) { { node.cancel(t.id) } }
    TransferRow(t, canAccept, onAccept, canBlock, onBlock, onCancel)
}
