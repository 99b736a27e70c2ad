/*
 * Stores each edit of the key field and clears any activation error, so typing removes an old
 * failure message.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

private class LicenseInputChanged(
    private val licenseInput: MutableState<String>,
    private val activationError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        licenseInput.value = it; activationError.value = null
    }
}
