/*
 * Writes each given value straight into the shared scale ratio state, with no clamping.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState

/** Updates the signature scale ratio. */
internal class UpdateScaleRatio(
    private val scaleRatio: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        scaleRatio.floatValue = value
    }
}
