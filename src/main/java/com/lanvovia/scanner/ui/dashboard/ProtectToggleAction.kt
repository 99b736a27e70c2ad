/*
 * Closes the all-tools sheet. Then it toggles protection on the first displayed session that has
 * pages, or shows a toast when none qualifies.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.model.ScanSession

internal class ProtectToggleAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: MutableState<Boolean>,
    private val displayedSessions: State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        // Only the first session with a nonzero page count, in displayed order, is passed to the
        // view model.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
            viewModel.toggleProtection(it)
        } ?: Toast.makeText(context, "No valid documents to protect", Toast.LENGTH_SHORT).show()
    }
}
