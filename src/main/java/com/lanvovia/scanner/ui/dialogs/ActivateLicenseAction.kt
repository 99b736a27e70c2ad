/*
 * Starts key activation on the given scope, setting the shared verifying and error states around
 * the license check and publishing its outcome for the dialog to show.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivateLicenseAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onActivated: () -> Unit,
    private val isVerifying: MutableState<Boolean>,
    private val activationError: MutableState<String?>,
    private val licenseInput: MutableState<String>,
    private val recoveryInput: MutableState<String>,
    private val activationSuccess: MutableState<Boolean>,
    private val displayedRecoveryCode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isVerifying.value = true
            activationError.value = null
            // The input values are read when the coroutine reaches this call, not when the action
            // is created.
            val result =
                LicenseManager.validateAndActivate(
                    context,
                    licenseInput.value,
                    recoveryInput.value,
                )
            // Cleared before branching, so both success and failure leave verifying false.
            isVerifying.value = false
            if (result.valid) {
                activationSuccess.value = true
                displayedRecoveryCode.value = result.recoveryCode
                // When a recovery code is returned, onActivated is not called here and the code
                // stays displayed; CompleteActivationAction calls it later because
                // activationSuccess is set.
                if (result.recoveryCode == null) {
                    onActivated()
                }
            } else {
                activationError.value = result.message
            }
        }
    }
}
