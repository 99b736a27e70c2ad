/*
 * Text field handler that stores the typed recovery code; unlike the license handler, it leaves
 * activationError untouched.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

internal class RecoveryInputChangedAction(
    private val recoveryInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        recoveryInput.value = it
    }
}
