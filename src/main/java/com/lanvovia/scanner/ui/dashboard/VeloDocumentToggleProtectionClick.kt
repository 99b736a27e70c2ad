/*
 * Handles the protection menu item: it first collapses the shared menu state, then runs the
 * toggle-protection callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentToggleProtectionClick(
    private val onToggleProtection: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onToggleProtection()
    }
}
