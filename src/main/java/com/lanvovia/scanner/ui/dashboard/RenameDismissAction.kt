/*
 * Closes the rename dialog without renaming and clears the selected session, so a later open
 * starts with no target.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.model.ScanSession

private class RenameDismissAction(
    private val showRenameDialog: MutableState<Boolean>,
    private val sessionToRename: MutableState<ScanSession?>,
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
        sessionToRename.value = null
    }
}
