/*
 * Key function that returns null for every item.
 */
package id.zaldaro.desktop

private object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
