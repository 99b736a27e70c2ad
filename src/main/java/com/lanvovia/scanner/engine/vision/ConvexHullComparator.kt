/*
 * Orders items by the given comparator and breaks ties by ascending y, casting both items to
 * ScanPoint, so T must be ScanPoint.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.ScanPoint
import kotlin.comparisons.compareValues

internal class ConvexHullComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = thenBy.compare(o1, o2)
        if (baseResult != 0) return baseResult
        return compareValues((o1 as ScanPoint).y, (o2 as ScanPoint).y)
    }
}
