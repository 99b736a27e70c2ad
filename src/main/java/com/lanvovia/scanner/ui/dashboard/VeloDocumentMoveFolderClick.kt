/*
 * Handles the move-folder menu item: it first collapses the shared menu state, then runs the move
 * callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentMoveFolderClick(
    private val onMoveFolder: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onMoveFolder()
    }
}
