/*
 * Handles the duplicate menu item: it first collapses the shared menu state, then runs the
 * duplicate callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentDuplicateClick(
    private val onDuplicate: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onDuplicate()
    }
}
