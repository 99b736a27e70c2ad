/*
 * Holds one PDF compression's output file, its size before and after, and its preset, and derives
 * from the two sizes the share of space saved.
 */
package com.lanvovia.scanner.engine.pdf

import com.lanvovia.scanner.data.model.CompressionPreset
import java.io.File
import kotlin.math.roundToInt

/**
 * Hasil dari proses kompresi PDF, dilengkapi statistik efisiensi penyimpanan.
 */
data class CompressionResult(
    val outputFile: File,
    val originalSizeBytes: Long,
    val compressedSizeBytes: Long,
    val preset: CompressionPreset
) {
    val savedPercentage: Int get() {
        // Returns 0 when the original size is zero or negative, or when the output is the same
        // size or larger, so the result never goes negative.
        if (originalSizeBytes <= 0 || compressedSizeBytes >= originalSizeBytes) return 0
        val diff = originalSizeBytes - compressedSizeBytes
        // For example, 1000 bytes compressed to 250 gives 750 / 1000 × 100 = 75; fractional
        // percentages round to the nearest whole number.
        return ((diff.toDouble() / originalSizeBytes.toDouble()) * 100).roundToInt()
    }
}
