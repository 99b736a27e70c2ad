/*
 * Holds the watermark settings that PdfWatermarkEngine reads; blank text skips drawing, and
 * opacity is clamped to 0.05–0.85.
 */
package com.lanvovia.scanner.engine.pdf

import android.graphics.Color

data class WatermarkConfig(
    val text: String = "CONFIDENTIAL",
    val opacity: Float = 0.22f,
    val fontSizeSp: Float = 52f,
    val rotationDegrees: Float = -45f,
    val baseColor: Int = Color.rgb(30, 41, 59),
    val repeatPattern: Boolean = true
)
