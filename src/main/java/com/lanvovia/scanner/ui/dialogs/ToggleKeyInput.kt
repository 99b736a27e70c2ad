/*
 * Each call flips the shared showKeyInput flag, which shows or hides key entry.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

private class ToggleKeyInput(
    private val showKeyInput: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeyInput.value = !showKeyInput.value
    }
}
