/*
 * Dismisses the rename dialog and clears the session it was editing, so a later rename starts with
 * no session selected.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.model.ScanSession

internal class RenameCancelAction(
    private val showRenameDialog: MutableState<Boolean>,
    private val sessionToRename: MutableState<ScanSession?>
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
        sessionToRename.value = null
    }
}
