/*
 * Flips showKeyInput on each call, so two calls restore the original state.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

internal class ToggleKeyInputAction(
    private val showKeyInput: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeyInput.value = !showKeyInput.value
    }
}
