/*
 * Stores each incoming angle in the rotationAngle state exactly as given, with no range limiting.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState

internal class RotationChangeHandler(
    private val rotationAngle: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        rotationAngle.floatValue = value
    }
}
