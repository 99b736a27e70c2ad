/*
 * Click handler that runs the activation callback first, then the dismiss callback.
 */
package com.lanvovia.scanner.ui.dialogs

internal class ActivateAndDismissAction(
    private val onActivated: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onActivated()
        onDismiss()
    }
}
