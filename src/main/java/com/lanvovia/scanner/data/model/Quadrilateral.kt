/*
 * Models a four-cornered region as corners in fixed top-left, top-right, bottom-right, bottom-left
 * order and provides geometry over it. The points list yields that same order, and area, convexity
 * and overlap all walk it as a closed polygon. The transforms (scaled, clamped, lerp) return new
 * instances and leave the receiver unchanged. The companion builds quads from unordered corner
 * candidates, from default margins or from per-mode guide boxes. It also holds the private helpers
 * used by the overlap calculation: orientation fixing, an edge-side test, line intersection and
 * area. Comparisons between two quads pair corners by role, so both quads must share corner order
 * and coordinate space.
 */
package com.lanvovia.scanner.data.model

import android.graphics.PointF
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * The primary constructor does no checks, so nothing ensures that each corner really sits in its
 * named position; orderCorners is the path that assigns roles to unordered points.
 */
data class Quadrilateral(
    val topLeft: ScanPoint,
    val topRight: ScanPoint,
    val bottomRight: ScanPoint,
    val bottomLeft: ScanPoint
) {
    /**
     * Takes platform PointF corners in the same TL, TR, BR, BL order and converts each through
     * ScanPoint.fromPointF.
     */
    constructor(tl: PointF, tr: PointF, br: PointF, bl: PointF) : this(
        ScanPoint.fromPointF(tl),
        ScanPoint.fromPointF(tr),
        ScanPoint.fromPointF(br),
        ScanPoint.fromPointF(bl)
    )

    /**
     * All 4 corners in consistent order: TL, TR, BR, BL.
     */
    val points: List<ScanPoint> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    // ── Geometry ────────────────────────────────────────────────────────────────

    /** Absolute polygon area via shoelace formula. */
    fun computeArea(): Float {
        val pts = points
        var area = 0f
        // Sums the cross product of each corner with the next one, wrapping the last back to the
        // first. For (0,0),(1,0),(1,1),(0,1) the sum is 2, giving area 1. Taking abs makes winding
        // direction irrelevant.
        for (i in pts.indices) {
            val j = (i + 1) % pts.size
            area += pts[i].x * pts[j].y - pts[j].x * pts[i].y
        }
        return kotlin.math.abs(area) * 0.5f
    }

    /**
     * Compute width and height.
     * Width  = longer of top-edge length and bottom-edge length
     * Height = longer of left-edge length and right-edge length
     */
    fun computeDimensions(): Pair<Float, Float> {
        // Taking the longer of the two opposite edges gives a perspective-skewed quad the size of
        // its larger side; for example, a top edge of 300 and a bottom edge of 280 give width 300.
        val width  = max(
            hypot(topRight.x - topLeft.x, topRight.y - topLeft.y),
            hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y)
        )
        val height = max(
            hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y),
            hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y)
        )
        return Pair(width, height)
    }

    /** Aspect ratio = width / height. Returns 1 if height is zero. */
    fun getAspectRatio(): Float {
        val (w, h) = computeDimensions()
        // A collapsed quad with zero height yields 1 instead of dividing by zero; dimensions 200
        // by 100 give 2.
        return if (h > 0f) w / h else 1f
    }

    /** Returns true if the 4-point polygon is convex (all cross products have the same sign). */
    fun isConvex(): Boolean {
        val pts = points
        var sign = 0
        // Walks every consecutive corner triple with wraparound, taking the z component of the
        // turn made at b.
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            val c = pts[(i + 2) % pts.size]
            val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            // Collinear triples give exactly zero and are skipped, so they neither set nor break
            // the sign; a quad whose triples are all collinear returns true.
            if (cross == 0f) continue
            val s = if (cross > 0) 1 else -1
            // The first non-zero turn fixes the expected direction, and any opposite turn returns
            // false, as happens at a reflex corner or with a crossed corner order.
            if (sign == 0) sign = s
            else if (sign != s) return false
        }
        return true
    }

    /**
     * Mean Euclidean distance between corresponding corners of two quads.
     */
    fun displacementFrom(other: Quadrilateral): Float {
        // Corners are matched by role, not by nearest point, so the same four points listed in a
        // rotated order report a large displacement.
        val d0 = hypot(topLeft.x - other.topLeft.x, topLeft.y - other.topLeft.y)
        val d1 = hypot(topRight.x - other.topRight.x, topRight.y - other.topRight.y)
        val d2 = hypot(bottomRight.x - other.bottomRight.x, bottomRight.y - other.bottomRight.y)
        val d3 = hypot(bottomLeft.x - other.bottomLeft.x, bottomLeft.y - other.bottomLeft.y)
        return (d0 + d1 + d2 + d3) / 4f
    }

    /** Scale corners by (factorX, factorY) factors. */
    fun scaled(factorX: Float, factorY: Float): Quadrilateral = Quadrilateral(
        topLeft     = ScanPoint(topLeft.x * factorX, topLeft.y * factorY),
        topRight    = ScanPoint(topRight.x * factorX, topRight.y * factorY),
        bottomRight = ScanPoint(bottomRight.x * factorX, bottomRight.y * factorY),
        bottomLeft  = ScanPoint(bottomLeft.x * factorX, bottomLeft.y * factorY)
    )

    /** Clamp all corners to a bounding rect. */
    fun clamped(minX: Float, maxX: Float, minY: Float, maxY: Float): Quadrilateral {
        // coerceIn throws IllegalArgumentException when a minimum exceeds its maximum, so each
        // bound pair must be ordered.
        fun clampPoint(p: ScanPoint): ScanPoint =
            ScanPoint(p.x.coerceIn(minX, maxX), p.y.coerceIn(minY, maxY))
        return Quadrilateral(
            topLeft     = clampPoint(topLeft),
            topRight    = clampPoint(topRight),
            bottomRight = clampPoint(bottomRight),
            bottomLeft  = clampPoint(bottomLeft)
        )
    }

    fun lerp(target: Quadrilateral, alpha: Float): Quadrilateral {
        // Alpha is clamped so the result never overshoots either quad; alpha 0.25 moves a corner x
        // from 0 toward a target of 100 to 25.
        val t = alpha.coerceIn(0f, 1f)
        val inv = 1f - t
        return Quadrilateral(
            topLeft = ScanPoint(
                inv * topLeft.x + t * target.topLeft.x,
                inv * topLeft.y + t * target.topLeft.y
            ),
            topRight = ScanPoint(
                inv * topRight.x + t * target.topRight.x,
                inv * topRight.y + t * target.topRight.y
            ),
            bottomRight = ScanPoint(
                inv * bottomRight.x + t * target.bottomRight.x,
                inv * bottomRight.y + t * target.bottomRight.y
            ),
            bottomLeft = ScanPoint(
                inv * bottomLeft.x + t * target.bottomLeft.x,
                inv * bottomLeft.y + t * target.bottomLeft.y
            )
        )
    }

    /**
     * Max corner displacement divided by the unit-square diagonal (√2).
     */
    fun maxCornerDriftRatio(other: Quadrilateral): Float {
        val d0 = hypot(topLeft.x - other.topLeft.x, topLeft.y - other.topLeft.y)
        val d1 = hypot(topRight.x - other.topRight.x, topRight.y - other.topRight.y)
        val d2 = hypot(bottomRight.x - other.bottomRight.x, bottomRight.y - other.bottomRight.y)
        val d3 = hypot(bottomLeft.x - other.bottomLeft.x, bottomLeft.y - other.bottomLeft.y)
        // The √2 divisor is the unit-square diagonal, so with normalized 0..1 coordinates a corner
        // moving corner-to-corner scores 1. Unlike displacementFrom, this takes the worst corner
        // rather than the mean.
        return max(max(d0, d1), max(d2, d3)) / SQRT_TWO
    }

    /**
     * Polygon IoU estimate via clipping + shoelace.
     * - 1.0 means perfectly overlapping quads.
     * - 0.0 means no overlap.
     */
    fun intersectionOverUnion(other: Quadrilateral): Float {
        val areaA = computeArea()
        val areaB = other.computeArea()
        // Degenerate quads return 0 before any clipping.
        if (areaA <= EPSILON || areaB <= EPSILON) return 0f

        // Both polygons are brought to non-negative signed area, so the interior of the clip
        // polygon lies on the side that isLeftOrOnEdge accepts.
        val subject = ensureClockwise(points)
        val clip = ensureClockwise(other.points)

        // Clip the subject polygon against each edge of the clip polygon in turn
        var clipped = subject
        // Sutherland–Hodgman clipping: each clip edge keeps only the part of the running polygon
        // on its inner side. The result is exact when the clip quad is convex.
        for (i in clip.indices) {
            val a = clip[i]
            val b = clip[(i + 1) % clip.size]
            // A polygon emptied by an earlier edge means there is no overlap.
            if (clipped.isEmpty()) return 0f
            val output = ArrayList<ScanPoint>(clipped.size + 2)
            // Starting prev at the last vertex makes the first step examine the polygon's closing
            // edge.
            var prev = clipped.last()
            for (curr in clipped) {
                val currInside = isLeftOrOnEdge(a, b, curr)
                val prevInside = isLeftOrOnEdge(a, b, prev)
                // There are four cases. In to in keeps curr; out to in adds the crossing and then
                // curr; in to out adds only the crossing; out to out adds nothing.
                if (currInside) {
                    if (!prevInside) {
                        output.add(segmentIntersection(prev, curr, a, b))
                    }
                    output.add(curr)
                } else if (prevInside) {
                    output.add(segmentIntersection(prev, curr, a, b))
                }
                prev = curr
            }
            clipped = output
        }
        // Fewer than three vertices enclose no area, as with quads that touch only along an edge
        // or at a point.
        if (clipped.size < 3) return 0f

        val inter = polygonArea(clipped)
        // For example, a unit square and a copy shifted right by 0.5 overlap in 0.5, so the union
        // is 1 + 1 − 0.5 = 1.5 and the IoU is about 0.33.
        val union = areaA + areaB - inter
        // Clamping absorbs floating-point error left by the clipping.
        if (union > EPSILON) return (inter / union).coerceIn(0f, 1f)
        return 0f
    }

    companion object {
        /** Construct from 4 unordered corner candidates — sorts them by angle around their
         *  centroid, then rotates so the corner with the smallest x+y becomes TL.
         */
        fun orderCorners(pts: List<ScanPoint>): Quadrilateral {
            // require throws IllegalArgumentException for any other count.
            require(pts.size == 4) { "Quadrilateral requires exactly 4 points" }
            // Sorting by atan2 about the centroid orders the points around the shape. In y-down
            // image coordinates, ascending angle runs clockwise on screen, matching TL, TR, BR,
            // BL. For the unit square the angles are (0,0) −135°, (1,0) −45°, (1,1) 45° and (0,1)
            // 135°.
            val sorted = pts.sortedBy { p ->
                val cx = pts.map { it.x }.average().toFloat()
                val cy = pts.map { it.y }.average().toFloat()
                atan2(p.y - cy, p.x - cx)
            }
            // Rotates the cycle so the point with the smallest x+y becomes TL; with strict < a tie
            // keeps the earlier point in sorted order. In the unit-square example tlIndex stays 0.
            var tlIndex = 0
            var minSum = Float.MAX_VALUE
            for (i in sorted.indices) {
                val sum = sorted[i].x + sorted[i].y
                if (sum < minSum) {
                    tlIndex = i
                    minSum = sum
                }
            }
            return Quadrilateral(
                sorted[tlIndex],
                sorted[(tlIndex + 1) % 4],
                sorted[(tlIndex + 2) % 4],
                sorted[(tlIndex + 3) % 4]
            )
        }

        /**
         * The same shoelace sum as computeArea, but over a list of any length, because clipped
         * polygons can have more or fewer than four vertices.
         */
        private fun polygonArea(pts: List<ScanPoint>): Float {
            var area = 0f
            for (i in pts.indices) {
                val j = (i + 1) % pts.size
                area += pts[i].x * pts[j].y - pts[j].x * pts[i].y
            }
            return kotlin.math.abs(area) * 0.5f
        }

        /**
         * Reverses the list when the shoelace sum is negative; a zero sum from a degenerate
         * polygon is returned unchanged.
         */
        private fun ensureClockwise(pts: List<ScanPoint>): List<ScanPoint> {
            var signedArea = 0f
            for (i in pts.indices) {
                val j = (i + 1) % pts.size
                signedArea += pts[i].x * pts[j].y - pts[j].x * pts[i].y
            }
            return if (signedArea >= 0f) pts else pts.reversed()
        }

        /**
         * Uses the sign of the cross product of a→b with a→p. A value at or above −EPSILON counts
         * p as inside, so points lying on the edge survive rounding.
         */
        private fun isLeftOrOnEdge(a: ScanPoint, b: ScanPoint, p: ScanPoint): Boolean {
            return ((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)) >= -EPSILON
        }

        private fun segmentIntersection(
            p1: ScanPoint,
            p2: ScanPoint,
            p3: ScanPoint,
            p4: ScanPoint
        ): ScanPoint {
            // Writes each line as a·x + b·y = c and solves by Cramer's rule with det = a1·b2 −
            // a2·b1. These are infinite lines, but callers only ask when prev and curr straddle
            // the edge, so the hit lies between them.
            val a1 = p2.y - p1.y
            val b1 = p1.x - p2.x
            val c1 = a1 * p1.x + b1 * p1.y

            val a2 = p4.y - p3.y
            val b2 = p3.x - p4.x
            val c2 = a2 * p3.x + b2 * p3.y

            val det = a1 * b2 - a2 * b1
            // Near-parallel lines return the midpoint of p1 and p2 instead of dividing by almost
            // zero.
            if (kotlin.math.abs(det) < EPSILON) {
                return ScanPoint((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f)
            }
            return ScanPoint(
                x = (b2 * c1 - b1 * c2) / det,
                y = (a1 * c2 - a2 * c1) / det
            )
        }

        /** Default normalised quad. */
        fun defaultNormalized(
            marginRatioX: Float = 0.08f,
            marginRatioY: Float = 0.12f
        ): Quadrilateral {
            // Margins are fractions of the unit square; the defaults give x from 0.08 to 0.92 and
            // y from 0.12 to 0.88. Margins must stay below 0.5 to keep left before right and top
            // above bottom.
            val left = marginRatioX
            val right = 1f - marginRatioX
            val top = marginRatioY
            val bottom = 1f - marginRatioY
            return Quadrilateral(
                ScanPoint(left,  top),
                ScanPoint(right, top),
                ScanPoint(right, bottom),
                ScanPoint(left,  bottom)
            )
        }

        /** Default overlay-space quad. */
        fun defaultFromBounds(
            width: Float,
            height: Float,
            marginRatio: Float = 0.08f
        ): Quadrilateral {
            // One ratio is applied to both axes, so the pixel margins differ on non-square bounds;
            // 1000 by 2000 with 0.08 gives corners from (80,160) to (920,1840).
            val mx = width  * marginRatio
            val my = height * marginRatio
            return Quadrilateral(
                ScanPoint(mx,             my),
                ScanPoint(width  - mx,    my),
                ScanPoint(width  - mx,    height - my),
                ScanPoint(mx,             height - my)
            )
        }

        /** Centered guide region per mode in normalized overlay coordinates. */
        fun guideForMode(mode: CaptureMode): Quadrilateral = when (mode) {
            // Each guide is an axis-aligned rectangle in 0..1 space, horizontally symmetric about
            // 0.5, with corners in TL, TR, BR, BL order and the smaller y on top.
            CaptureMode.QR_CODE      -> Quadrilateral(
                ScanPoint(0.19999999f, 0.325f),
                ScanPoint(0.80f, 0.325f),
                ScanPoint(0.80f, 0.595f),
                ScanPoint(0.19999999f, 0.595f)
            )
            CaptureMode.BOOK         -> Quadrilateral(
                ScanPoint(0.06f, 0.15f),
                ScanPoint(0.94f, 0.15f),
                ScanPoint(0.94f, 0.75f),
                ScanPoint(0.06f, 0.75f)
            )
            CaptureMode.DOCUMENT     -> Quadrilateral(
                ScanPoint(0.08f, 0.14f),
                ScanPoint(0.92f, 0.14f),
                ScanPoint(0.92f, 0.76f),
                ScanPoint(0.08f, 0.76f)
            )
            CaptureMode.ID_CARD      -> Quadrilateral(
                ScanPoint(0.08000001f, 0.34f),
                ScanPoint(0.91999996f, 0.34f),
                ScanPoint(0.91999996f, 0.58f),
                ScanPoint(0.08000001f, 0.58f)
            )
            CaptureMode.BUSINESS_CARD -> Quadrilateral(
                ScanPoint(0.06999999f, 0.35000002f),
                ScanPoint(0.93f, 0.35000002f),
                ScanPoint(0.93f, 0.57f),
                ScanPoint(0.06999999f, 0.57f)
            )
            CaptureMode.WHITEBOARD   -> Quadrilateral(
                ScanPoint(0.06f, 0.16f),
                ScanPoint(0.94f, 0.16f),
                ScanPoint(0.94f, 0.72f),
                ScanPoint(0.06f, 0.72f)
            )
        }

        /**
         * A shared tolerance for the degenerate-area check, the edge-side test and parallel-line
         * detection.
         */
        private const val EPSILON = 1e-6f
        /**
         * The divisor used by maxCornerDriftRatio.
         */
        private const val SQRT_TWO = 1.41421356237f
    }
}
