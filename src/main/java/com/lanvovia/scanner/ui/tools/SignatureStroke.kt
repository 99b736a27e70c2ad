package com.lanvovia.scanner.ui.tools

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * The private constructor means instances can only be built from inside this class.
 */
data class SignatureStroke private constructor(
    val points: List<Offset>,
    val color: Color,
    val strokeWidthPx: Float,
)
