package id.zaldaro.desktop

import id.zaldaro.core.TransferState

/**
 * Maps a list index to that item's content type.
 */
class IndexedContentType(
    private val contentType: (TransferState) -> Any?,
    private val items: List<TransferState>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; unlike IndexedKey, null content types pass through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
