/*
 * Applies a rename from the dialog's shared state, then closes the dialog and clears the target
 * session.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.model.ScanSession

internal class RenameConfirmAction(
    private val viewModel: DashboardViewModel,
    private val sessionToRename: MutableState<ScanSession?>,
    private val newRenameTitle: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no target session the rename is skipped, but the dialog still closes.
        sessionToRename.value?.let { viewModel.renameSession(it.id, newRenameTitle.value) }
        showRenameDialog.value = false
        sessionToRename.value = null
    }
}
