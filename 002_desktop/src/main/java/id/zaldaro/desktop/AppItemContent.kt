package id.zaldaro.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TransferState
import id.zaldaro.core.TrustedDevice

private class AppItemContent(
    private val items: List<TransferState>,
    private val node: ZaldaroNode,
    private val trusted: State<List<TrustedDevice>>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        val offerKey = t.peerPublicKey
        // Key arrays are compared by content. An offer with no key is never marked unknown.
        val unknown = offerKey != null &&
            trusted.value.none { it.publicKeyBytes.contentEquals(offerKey) }
        TransferRow(
            transfer = t,
            offerFromUnknownPeer = unknown,
            onTrust = remember(offerKey, node, t) {
                {
                    // The check is repeated because the lambda captures the nullable key.
                    if (offerKey != null) {
                        node.trust(offerKey, t.peerName)
                    }
                }
            },
            onCancel = remember(node, t) {
                {
                    node.cancel(t.id)
                }
            },
        )
    }
}
