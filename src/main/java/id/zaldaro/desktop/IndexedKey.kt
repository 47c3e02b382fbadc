package id.zaldaro.desktop

import id.zaldaro.core.TransferState

/**
 * Maps a list index to that item's key.
 */
class IndexedKey(
    private val key: (TransferState) -> Any,
    private val items: List<TransferState>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key never returns null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
