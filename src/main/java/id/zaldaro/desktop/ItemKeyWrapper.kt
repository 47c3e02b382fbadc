package id.zaldaro.desktop

/** Maps an index to the key of the item at that position. */
private class ItemKeyWrapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
