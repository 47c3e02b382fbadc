/*
 * Sorts trusted devices by name, ignoring case through Locale.ROOT lowercasing.
 */
package id.zaldaro.core

import java.util.Locale

internal class TrustedDeviceNameComparator : Comparator<TrustedDevice> {
    override fun compare(a: TrustedDevice, b: TrustedDevice): Int {
        val left = a.name.lowercase(Locale.ROOT)
        val right = b.name.lowercase(Locale.ROOT)
        return compareValues(left, right)
    }
}
