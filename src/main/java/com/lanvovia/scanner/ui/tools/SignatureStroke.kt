/*
 * One drawn signature stroke, with its ordered points, colour and width in pixels.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class SignatureStroke(
    val points: List<Offset>,
    val color: Color,
    val strokeWidthPx: Float,
)
