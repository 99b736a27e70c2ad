/*
 * Orders scan points by ascending x only, so points with equal x compare as equal.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.ScanPoint
import kotlin.comparisons.compareValues

class ScanPointXComparator : Comparator<ScanPoint> {
    override fun compare(a: ScanPoint, b: ScanPoint): Int = compareValues(a.x, b.x)
}
