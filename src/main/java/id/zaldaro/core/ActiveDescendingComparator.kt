/*
 * Orders transfers so that active ones come before inactive ones.
 */
package id.zaldaro.core

internal class ActiveDescendingComparator : Comparator<TransferState> {
    override fun compare(a: TransferState, b: TransferState): Int =
        compareValues(b.isActive, a.isActive)
}
