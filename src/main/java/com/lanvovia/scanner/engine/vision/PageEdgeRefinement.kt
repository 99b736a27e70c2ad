/*
 * Moves each side of a page quadrilateral onto nearby image edges, using per-pixel gradient
 * arrays. refine calls fitSide once per side to get a line in pixel coordinates, then intersects
 * adjacent lines to form new corners. It converts those corners back to 0..1 fractions and returns
 * the input quad whenever a check fails. gx and gy are read as row-major arrays, indexed y * width
 * + x.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Gradient-based local edge refinement of a detected quadrilateral.
 *
 * Each side is refitted against the supplied gradients; the result is only accepted when it stays
 * convex, inside the image and close to the original corners.
 */
object PageEdgeRefinement {
    /**
     * A line as the pixel points p with x * p.x + y * p.y == offset, where (x, y) is the side's
     * normal.
     */
    private data class Line(val x: Float, val y: Float, val offset: Float)
    /**
     * One edge hit: along is the distance in pixels from the side's start, shift the signed offset
     * along the normal.
     */
    private data class Sample(val along: Float, val shift: Float)

    fun refine(
        quad: Quadrilateral,
        width: Int,
        height: Int,
        gx: IntArray,
        gy: IntArray,
    ): Quadrilateral {
        // Fit each quad side as a line; new corners are the intersections of adjacent lines.
        val candidateLines = quad.points.indices.map { index ->
            fitSide(
                start = quad.points[index],
                end = quad.points[(index + 1) % 4],
                width = width,
                height = height,
                gradientX = gx,
                gradientY = gy,
            )
        }
        val refinedPoints = ArrayList<ScanPoint>(4)
        for (index in quad.points.indices) {
            // Corner index is where side index - 1 ends and side index starts, so it lies on both
            // lines.
            val previous = candidateLines[(index + 3) % 4]
            val side = candidateLines[index]
            // Cramer's rule for the two line equations. With near-unit normals the determinant is
            // about the sine of the angle between them, so below 0.2 (roughly 11.5°) the lines
            // count as near parallel and the quad is kept.
            val determinant = previous.x * side.y - previous.y * side.x
            if (kotlin.math.abs(determinant) < 0.2f) return quad
            val xNumerator = previous.offset * side.y - previous.y * side.offset
            val yNumerator = previous.x * side.offset - previous.offset * side.x
            // Dividing by width and height turns pixel coordinates back into fractions.
            refinedPoints += ScanPoint(
                xNumerator / (width * determinant),
                yNumerator / (determinant * height),
            )
        }
        if (refinedPoints.any { it.x !in 0f..1f || it.y !in 0f..1f }) return quad
        val refined = Quadrilateral(
            refinedPoints[0],
            refinedPoints[1],
            refinedPoints[2],
            refinedPoints[3],
        )
        if (!refined.isConvex()) return quad
        val drift = refined.maxCornerDriftRatio(quad)
        // Only small corner movements are accepted.
        return if (drift < 0.045f) refined else quad
    }

    // Search inward/outward along the side's normal for the strongest normal-direction gradient.
    private fun fitSide(
        start: ScanPoint,
        end: ScanPoint,
        width: Int,
        height: Int,
        gradientX: IntArray,
        gradientY: IntArray,
    ): Line {
        val startX = start.x * width
        val startY = start.y * height
        val directionX = end.x * width - startX
        val directionY = end.y * height - startY
        val length = hypot(directionX.toDouble(), directionY.toDouble()).toFloat()
        val normalX = -directionY / length
        val normalY = directionX / length
        val anchorOffset = normalX * startX + normalY * startY
        val anchorLine = Line(normalX, normalY, anchorOffset)
        // Search half-width in pixels: 2.5% of the smaller dimension, held to 2..7. For example, a
        // 200-pixel dimension gives 5.
        val search = (min(width, height) * 0.025f).roundToInt().coerceIn(2, 7)
        val samples = ArrayList<Sample>(24)

        for (index in 0 until 24) {
            // Takes 24 evenly spaced positions from 10% to 90% of the side, so the corners
            // themselves are not sampled.
            val along = 0.1f + index * 0.80f / 23f
            var best: Int? = null
            var bestScore = 10f
            for (shift in -search..search) {
                val x = (startX + directionX * along + normalX * shift).roundToInt()
                val y = (startY + directionY * along + normalY * shift).roundToInt()
                // Positions on the outer one-pixel border or outside the image are skipped.
                if (x !in 1 until width - 1 || y !in 1 until height - 1) continue
                val position = y * width + x
                val normalGradient = abs(gradientX[position] * normalX + gradientY[position] * normalY)
                val tangentGradient = abs(gradientX[position] * normalY - gradientY[position] * normalX)
                // Gradient across the side counts for the score and gradient along it against,
                // with a penalty of 2 per pixel of shift. Only scores above 10 count, so a
                // position with no strong edge leaves best null.
                val score = normalGradient - tangentGradient * 0.65f - abs(shift) * 2f
                if (score > bestScore) {
                    bestScore = score
                    best = shift
                }
            }
            if (best != null) samples += Sample(along * length, best.toFloat())
        }

        if (samples.size < 9) return anchorLine
        // Reject samples whose shift is far from the median shift.
        val median = samples.map { it.shift }.sorted()[samples.size / 2]
        val accepted = samples.filter { abs(it.shift - median) <= max(2f, search * 0.6f) }
        // filter keeps the sample order, so first and last bound the covered span, which must
        // reach 45% of the side.
        if (accepted.size < 8 || accepted.last().along - accepted.first().along < length * 0.45f) return anchorLine
        val meanAlong = accepted.map { it.along }.average().toFloat()
        val meanShift = accepted.map { it.shift }.average().toFloat()
        var covariance = 0f
        var variance = 0f
        accepted.forEach { sample ->
            val deltaAlong = sample.along - meanAlong
            covariance += deltaAlong * (sample.shift - meanShift)
            variance += deltaAlong * deltaAlong
        }
        // Least-squares slope of shift along the side, clamped to keep the refined line near the original.
        val slope = (covariance / variance).coerceIn(-0.09f, 0.09f)
        // Tilts the normal so that shift grows by slope per pixel of along. The offset then places
        // the line through meanShift at meanAlong.
        val refinedX = normalX - directionX * slope / length
        val refinedY = normalY - directionY * slope / length
        return Line(
            x = refinedX,
            y = refinedY,
            offset = refinedX * startX + refinedY * startY + meanShift - slope * meanAlong,
        )
    }
}
