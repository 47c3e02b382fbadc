/*
 * Breaks ties left by the previous comparator newest-first, using finishedAt, or createdAt when
 * finishedAt is null.
 */
package id.zaldaro.core

internal class ThenByRecencyComparator(
    private val previous: Comparator<TransferState>,
) : Comparator<TransferState> {
    override fun compare(a: TransferState, b: TransferState): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            compareValues(b.finishedAt ?: b.createdAt, a.finishedAt ?: a.createdAt)
        }
    }
}
