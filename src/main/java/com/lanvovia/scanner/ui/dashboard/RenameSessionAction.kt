/*
 * Prepares the rename dialog. It stores the session, fills the title field with the session's
 * current title, and then raises the flag that shows the dialog.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import com.lanvovia.scanner.data.model.ScanSession

internal class RenameSessionAction(
    private val session: ScanSession,
    private val sessionToRename: MutableState<ScanSession?>,
    private val newRenameTitle: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sessionToRename.value = session
        newRenameTitle.value = session.title
        showRenameDialog.value = true
    }
}
