/*
 * Function object that runs the activation callback first, then the dismissal callback.
 */
package com.lanvovia.scanner.ui.dialogs

private class ActivateThenDismiss(
    private val onActivated: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onActivated()
        onDismiss()
    }
}
