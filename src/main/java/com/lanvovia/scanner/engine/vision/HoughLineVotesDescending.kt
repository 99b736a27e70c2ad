/*
 * Orders Hough lines from most to fewest votes by swapping the arguments to compareValues.
 */
package com.lanvovia.scanner.engine.vision

import kotlin.comparisons.compareValues

class HoughLineVotesDescending : Comparator<DocumentDetector.HoughLine> {
    override fun compare(a: DocumentDetector.HoughLine, b: DocumentDetector.HoughLine): Int =
        compareValues(b.votes, a.votes)
}
