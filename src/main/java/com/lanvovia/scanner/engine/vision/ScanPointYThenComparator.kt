/*
 * Orders scan points by a supplied comparator and breaks its ties by ascending y.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.ScanPoint
import kotlin.comparisons.compareValues

class ScanPointYThenComparator(
    private val previous: Comparator<ScanPoint>,
) : Comparator<ScanPoint> {
    override fun compare(a: ScanPoint, b: ScanPoint): Int {
        val c = previous.compare(a, b)
        // With ScanPointXComparator as previous, (1,5) sorts before (1,7), and (0,9) sorts before
        // both.
        return if (c != 0) c else compareValues(a.y, b.y)
    }
}
