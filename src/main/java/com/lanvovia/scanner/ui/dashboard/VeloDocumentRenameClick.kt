/*
 * Handles the rename menu item: it first collapses the shared menu state, then runs the rename
 * callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentRenameClick(
    private val onRename: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onRename()
    }
}
