/*
 * Dismiss handler that calls onActivated only if activation succeeded, then always dismisses, so
 * closing after an activation still reports it.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.runtime.MutableState

internal class CompleteActivationAction(
    private val onActivated: () -> Unit,
    private val onDismiss: () -> Unit,
    private val activationSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (activationSuccess.value) onActivated()
        onDismiss()
    }
}
