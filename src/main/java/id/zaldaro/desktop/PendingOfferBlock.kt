package id.zaldaro.desktop

import id.zaldaro.core.PendingOffer

/**
 * Bound reference to [PendingOffer.block] for the given offer.
 */
internal fun pendingOfferBlock(offer: PendingOffer): () -> Unit = offer::block
