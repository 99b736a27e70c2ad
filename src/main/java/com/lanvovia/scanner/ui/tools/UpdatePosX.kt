/*
 * Writes each given value straight into the shared horizontal position state, with no clamping.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState

/** Updates the horizontal placement position. */
internal class UpdatePosX(
    private val posX: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        posX.floatValue = value
    }
}
