/*
 * Turns a bitmap into an opaque black-and-white image by comparing each pixel's luma with a
 * threshold taken from the mean and spread of its square neighbourhood. Gray values are computed
 * once, then the two summed-area tables are built. After that, the sum and squared sum of any
 * window cost four lookups each, so the work per pixel does not depend on the window size.
 */
package com.lanvovia.scanner.engine.vision

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Black-and-white document binarization.
 * Uses Sauvola's local adaptive threshold, computed over integral images of the
 * grayscale values and their squares.
 */
object SauvolaBinarizer {
    fun binarize(
        source: Bitmap,
        windowSize: Int = 25,
        k: Float = 0.25f,
        dynamicRange: Float = 128f
    ): Bitmap {
        val width = source.width
        val height = source.height
        val total = width * height
        val pixels = IntArray(total)
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        val gray = IntArray(total)
        for (index in 0 until total) {
            val color = pixels[index]
            val r = (color shr 16) and 0xff
            val g = (color shr 8) and 0xff
            val b = color and 0xff
            // The integer luma weights sum to 1000, so pure white (255, 255, 255) maps exactly to
            // 255.
            gray[index] = ((r * 299 + g * 587 + b * 114) / 1000).coerceIn(0, 255)
        }

        // Each table has an extra leading row and column of zeros. Entry (y+1, x+1) holds the
        // total over rows 0..y and columns 0..x, so window lookups need no edge checks.
        val integral = LongArray((width + 1) * (height + 1))
        val integralSquares = DoubleArray((width + 1) * (height + 1))
        for (y in 0 until height) {
            var rowSum = 0L
            var rowSquares = 0.0
            val sourceRow = y * width
            val integralRow = (y + 1) * (width + 1)
            val previousIntegralRow = y * (width + 1)
            for (x in 0 until width) {
                val value = gray[sourceRow + x].toLong()
                rowSum += value
                // A single squared value is at most 65025. The running totals of squares are kept
                // in Double.
                rowSquares += (value * value).toDouble()
                val integralIndex = integralRow + x + 1
                integral[integralIndex] = integral[previousIntegralRow + x + 1] + rowSum
                integralSquares[integralIndex] = integralSquares[previousIntegralRow + x + 1] + rowSquares
            }
        }

        // Inclusion-exclusion over inclusive bounds: the bottom-right total, minus the strips
        // above and to the left, plus the doubly removed top-left corner.
        fun regionSum(valuesIntegral: LongArray, left: Int, top: Int, right: Int, bottom: Int): Long {
            val stride = width + 1
            return valuesIntegral[(bottom + 1) * stride + right + 1] -
                valuesIntegral[(bottom + 1) * stride + left] -
                valuesIntegral[top * stride + right + 1] +
                valuesIntegral[top * stride + left]
        }

        fun regionSquareSum(left: Int, top: Int, right: Int, bottom: Int): Double {
            val stride = width + 1
            return integralSquares[(bottom + 1) * stride + right + 1] -
                integralSquares[(bottom + 1) * stride + left] -
                integralSquares[top * stride + right + 1] +
                integralSquares[top * stride + left]
        }

        // The default windowSize of 25 gives a radius of 12 and a full window of 625 pixels. At
        // the corner pixel (0,0) the window is clipped to 13 by 13, which is 169 pixels.
        val radius = windowSize / 2
        val result = IntArray(total)
        for (y in 0 until height) {
            val top = max(0, y - radius)
            val bottom = min(height - 1, y + radius)
            val sourceRow = y * width
            for (x in 0 until width) {
                val left = max(0, x - radius)
                val right = min(width - 1, x + radius)
                val count = (right - left + 1) * (bottom - top + 1)
                val sum = regionSum(integral, left, top, right, bottom)
                val squareSum = regionSquareSum(left, top, right, bottom)
                val mean = sum.toDouble() / count
                // max(0.0, ...) absorbs small negative results caused by floating-point rounding.
                val variance = max(0.0, squareSum / count - mean * mean)
                val standardDeviation = sqrt(variance)
                // Example: with a mean of 200 and a standard deviation of 0, the threshold is 200
                // × 0.75 = 150, so flat regions turn white. A standard deviation equal to
                // dynamicRange makes the threshold equal to the mean.
                val threshold = mean * (1.0 + k * ((standardDeviation / dynamicRange) - 1.0))
                result[sourceRow + x] = if (gray[sourceRow + x] >= threshold) 0xffffffff.toInt() else 0xff000000.toInt()
            }
        }

        // The result is a new ARGB_8888 bitmap. source is only read through getPixels.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(result, 0, width, 0, 0, width, height)
        }
    }
}
