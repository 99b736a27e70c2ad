/*
 * Stores each incoming value in the opacity state as given, without clamping.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState

internal class OpacityChangeHandler(
    private val opacity: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        opacity.floatValue = value
    }
}
