/*
 * Straightens a page by mapping the four quad corners onto an upright rectangle with a perspective
 * matrix, and rotates bitmaps by whole degrees. warpQuadrilateral asks computeTargetDimensions for
 * an output size taken from the quad's longest edges. It then draws the source through the
 * corner-to-corner matrix onto a new ARGB_8888 bitmap. Quad coordinates are used directly as
 * source pixel positions.
 */
package com.lanvovia.scanner.engine.vision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.lanvovia.scanner.data.model.Quadrilateral
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

object HomographyWarp {

    fun warpQuadrilateral(
        source: Bitmap,
        quad: Quadrilateral
    ): Bitmap {
        val (targetWidth, targetHeight) = computeTargetDimensions(quad)

        val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val srcPts = floatArrayOf(
            quad.topLeft.x, quad.topLeft.y,
            quad.topRight.x, quad.topRight.y,
            quad.bottomRight.x, quad.bottomRight.y,
            quad.bottomLeft.x, quad.bottomLeft.y
        )

        val dstPts = floatArrayOf(
            0f, 0f,
            targetWidth.toFloat(), 0f,
            targetWidth.toFloat(), targetHeight.toFloat(),
            0f, targetHeight.toFloat()
        )

        val matrix = Matrix()
        // setPolyToPoly returns false when no matrix fits the four point pairs, such as collinear
        // corners; the fallback then stretches the whole unwarped source to the target size.
        val success = matrix.setPolyToPoly(srcPts, 0, dstPts, 0, 4)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (success) {
            canvas.drawBitmap(source, matrix, paint)
        } else {
            val fallbackMatrix = Matrix()
            fallbackMatrix.setScale(
                targetWidth.toFloat() / source.width,
                targetHeight.toFloat() / source.height
            )
            canvas.drawBitmap(source, fallbackMatrix, paint)
        }

        return output
    }

    fun computeTargetDimensions(quad: Quadrilateral, maxDimension: Int = 2400): Pair<Int, Int> {
        val topWidth = hypot(
            (quad.topRight.x - quad.topLeft.x).toDouble(),
            (quad.topRight.y - quad.topLeft.y).toDouble()
        ).toFloat()
        val bottomWidth = hypot(
            (quad.bottomRight.x - quad.bottomLeft.x).toDouble(),
            (quad.bottomRight.y - quad.bottomLeft.y).toDouble()
        ).toFloat()
        val maxWidth = max(topWidth, bottomWidth)

        val leftHeight = hypot(
            (quad.bottomLeft.x - quad.topLeft.x).toDouble(),
            (quad.bottomLeft.y - quad.topLeft.y).toDouble()
        ).toFloat()
        val rightHeight = hypot(
            (quad.bottomRight.x - quad.topRight.x).toDouble(),
            (quad.bottomRight.y - quad.topRight.y).toDouble()
        ).toFloat()
        val maxHeight = max(leftHeight, rightHeight)

        // A zero-length width or height gives a default size of 1200 wide by 1600 tall.
        if (maxWidth <= 0f || maxHeight <= 0f) return 1200 to 1600

        // Only scales down and keeps the ratio: a 3000 by 4000 quad gets 2400 / 4000 = 0.6 and
        // becomes 1800x2400.
        val aspectScale = if (max(maxWidth, maxHeight) > maxDimension) {
            maxDimension / max(maxWidth, maxHeight)
        } else {
            1f
        }

        // Each side is floored at 100 px on its own, so a 50x80 quad becomes 100x100 and loses its
        // ratio.
        val targetWidth = (maxWidth * aspectScale).roundToInt().coerceAtLeast(100)
        val targetHeight = (maxHeight * aspectScale).roundToInt().coerceAtLeast(100)

        return targetWidth to targetHeight
    }

    fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, including 0 and negative ones, return source itself, so recycling the
        // source can also recycle the result.
        if (degrees % 360 == 0) return source
        val matrix = Matrix().apply {
            postRotate(degrees.toFloat())
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
