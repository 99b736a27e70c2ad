/*
 * Runs license verification in a coroutine and sets the dialog's verifying, error and success
 * states from the result of LicenseManager.validateAndActivate.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LaunchLicenseActivation(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onActivated: () -> Unit,
    private val isVerifying: MutableState<Boolean>,
    private val activationError: MutableState<String?>,
    private val licenseInput: MutableState<String>,
    private val activationSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Clearing the old error before the call keeps a stale message from showing while
            // verification runs.
            isVerifying.value = true; activationError.value = null
            val result = LicenseManager.validateAndActivate(context, licenseInput.value)
            isVerifying.value = false
            // onActivated fires only on a valid result; otherwise the result's message becomes the
            // shown error.
            if (result.valid) { activationSuccess.value = true; onActivated() }
            else activationError.value = result.message
        }
    }
}
