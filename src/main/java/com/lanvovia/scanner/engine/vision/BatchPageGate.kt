/*
 * Decides frame by frame whether a batch scan may take a page, and blocks a second shot of the
 * page already captured until it changes or is taken away. canCapture samples the page area of
 * each luma frame into a 24x32 brightness signature. It compares that signature with the one
 * stored by recordCapture, allowing for a uniform exposure shift and a one-cell misalignment. All
 * public methods are synchronized because they share the captured, waiting, removed and timer
 * fields.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.Quadrilateral
import kotlin.math.abs

class BatchPageGate {
    data class Observation(val signature: IntArray, val quad: Quadrilateral)

    private var captured: Observation? = null
    private var waiting = false
    private var removed = false
    private var latest: Observation? = null
    private var missingSinceMs: Long? = null

    @Synchronized
    fun canCapture(luma: IntArray, width: Int, height: Int, quad: Quadrilateral?, nowMs: Long): Boolean {
        val snapshot = captured
        val current = quad?.let { Observation(samplePage(luma, width, height, it), it) }
        latest = current
        if (quad == null) {
            val stable = snapshot?.let { samplePage(luma, width, height, it.quad) }
                ?.let { candidate -> abs(candidate.sum() - snapshot.signature.sum()) / candidate.size < 35 && !contentChanged(snapshot.signature, candidate) }
                ?: false
            // With no quad, the old page counts as gone only after its region has looked different
            // for 450 ms in a row. The first unstable frame only stamps the timer, so one glitch
            // frame never sets removed.
            if (stable) missingSinceMs = null else if (nowMs - (missingSinceMs ?: nowMs.also { missingSinceMs = it }) >= 450L) removed = true
            return !waiting
        }
        missingSinceMs = null
        if (!waiting || removed) return true
        if (snapshot == null || current == null || !contentChanged(snapshot.signature, current.signature)) return false
        // Blocks when the quad moved by a drift ratio under 0.09 and the region at the old quad
        // still matches, treating the changed sample as misalignment of the same page.
        return !(quad != snapshot.quad && !(snapshot.quad.maxCornerDriftRatio(quad) >= 0.09f) &&
            !contentChanged(snapshot.signature, samplePage(luma, width, height, snapshot.quad)))
    }

    @Synchronized fun currentObservation(): Observation? = latest
    @Synchronized fun recordCapture(observation: Observation) { captured = observation; waiting = true; removed = false; missingSinceMs = null }
    @Synchronized fun clearObservation() { latest = null; missingSinceMs = null }

    private fun contentChanged(previous: IntArray, current: IntArray): Boolean {
        val exposure = (current.sum() - previous.sum()) / current.size
        if (matches(previous, current, exposure, 0, 0)) return false
        for (oy in -1..1) for (ox in -1..1) {
            if ((ox != 0 || oy != 0) && matches(previous, current, exposure, ox, oy)) return false
        }
        return true
    }

    private fun matches(
        previous: IntArray, current: IntArray, exposure: Int, ox: Int, oy: Int
    ): Boolean {
        var differentBlocks = 0
        var totalDifference = 0
        // Checks 14 x 10 = 140 blocks. With shifts of at most one cell, the 2x2 reads stay within
        // rows 1 to 30 and columns 1 to 22 of the grid.
        for (row in 2..28 step 2) for (column in 2..20 step 2) {
            val offset = row * COLUMNS + column
            val difference = abs(average(current, offset + ox + oy * COLUMNS) - average(previous, offset) - exposure)
            totalDifference += difference
            if (difference >= 18) differentBlocks++
        }
        // Signatures match if fewer than 14 blocks (10%) differ by 18 or more, or if the total
        // stays under 1,120, an average of 8 per block.
        return differentBlocks < 14 || totalDifference < 1_120
    }

    private fun average(signature: IntArray, offset: Int): Int =
        (signature[offset] + signature[offset + 1] + signature[offset + COLUMNS] + signature[offset + COLUMNS + 1]) / 4

    // Builds a 24x32 grid of luma averages (2x2 samples per cell) inside the page quad.
    private fun samplePage(luma: IntArray, width: Int, height: Int, quad: Quadrilateral): IntArray {
        return IntArray(COLUMNS * ROWS) { index ->
            var sum = 0
            var samples = 0
            repeat(2) { sy ->
                val fy = (index / COLUMNS + (sy + 0.5f) / 2f) * 0.84f / ROWS + 0.08f
                val left = quad.topLeft.x + (quad.bottomLeft.x - quad.topLeft.x) * fy
                val top = quad.topLeft.y + (quad.bottomLeft.y - quad.topLeft.y) * fy
                val right = quad.topRight.x + (quad.bottomRight.x - quad.topRight.x) * fy
                val bottom = quad.topRight.y + (quad.bottomRight.y - quad.topRight.y) * fy
                repeat(2) { sx ->
                    val fx = ((index % COLUMNS) + (sx + 0.5f) / 2f) * 0.84f / COLUMNS + 0.08f
                    val px = (left + (right - left) * fx).times(width).toInt().coerceIn(0, width - 1)
                    val py = (top + (bottom - top) * fx).times(height).toInt().coerceIn(0, height - 1)
                    sum += luma[py * width + px]; samples++
                }
            }
            sum / samples
        }
    }

    private companion object { const val ROWS = 32; const val COLUMNS = 24; const val INTERIOR_BLOCKS = 140 }
}
