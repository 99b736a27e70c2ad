package com.lanvovia.scanner.data.model

import android.graphics.PointF

/**
 * Simple 2D scan coordinate model used by Quadrilateral helpers.
 */
data class ScanPoint(val x: Float, val y: Float) {
    /**
     * Returns a new PointF on each call, separate from this point.
     */
    fun toPointF(): PointF = PointF(x, y)

    /** Keeps the point inside a width x height image. */
    fun clampWithin(width: Int, height: Int): ScanPoint =
        ScanPoint(x.coerceIn(0f, width.toFloat()), y.coerceIn(0f, height.toFloat()))

    companion object {
        fun fromPointF(pf: PointF): ScanPoint = ScanPoint(pf.x, pf.y)
    }
}
