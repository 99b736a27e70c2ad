/*
 * Immutable signature position and scale values, each with a default when omitted.
 */
package com.lanvovia.scanner.ui.tools

data class SignaturePlacement(
    val horizontalPosition: Float = 0.65f,
    val verticalPosition: Float = 0.82f,
    val scaleRatio: Float = 0.32f,
)
