/*
 * Orders lists of doubles by their first element only, ignoring later elements.
 */
package dorletec

import kotlin.comparisons.compareValues

class FirstValueComparator : Comparator<List<Double>> {
    override fun compare(a: List<Double>, b: List<Double>): Int {
        // An empty list throws here.
        return compareValues(a[0], b[0])
    }
}
