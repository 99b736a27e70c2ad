/*
 * Text field handler that stores the new license text and clears any shown activation error, so
 * stale errors disappear while the user types.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

internal class LicenseInputChangedAction(
    private val licenseInput: MutableState<String>,
    private val activationError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        licenseInput.value = it
        activationError.value = null
    }
}
