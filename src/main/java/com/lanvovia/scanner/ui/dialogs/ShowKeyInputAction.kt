/*
 * Only ever sets showKeyInput to true, so repeated calls keep the key input shown.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

internal class ShowKeyInputAction(
    private val showKeyInput: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeyInput.value = true
    }
}
