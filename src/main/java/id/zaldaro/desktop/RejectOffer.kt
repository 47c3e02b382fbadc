/*
 * Callable that rejects the wrapped pending offer when invoked.
 */
package id.zaldaro.desktop

import id.zaldaro.core.PendingOffer

internal class RejectOffer(private val offer: PendingOffer) : () -> Unit {
    override fun invoke() = offer.reject()
}
