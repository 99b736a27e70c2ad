/*
 * Writes each given value straight into the shared vertical position state, with no clamping.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState

/** Updates the vertical placement position. */
internal class UpdatePosY(
    private val posY: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        posY.floatValue = value
    }
}
