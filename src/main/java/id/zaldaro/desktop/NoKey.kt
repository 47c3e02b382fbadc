package id.zaldaro.desktop

/**
 * Item selector that yields null for every item.
 */
object NoKey : (Any?) -> Any?  {
    /**
     * Ignores the item, so every item maps to the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
