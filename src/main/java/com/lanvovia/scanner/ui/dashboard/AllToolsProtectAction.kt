/*
 * Closes the all-tools sheet and toggles protection on the first displayed session that has pages,
 * with no Pro check. If no session qualifies, it shows a toast.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.model.ScanSession

internal class AllToolsProtectAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        // Sessions with pageCount 0 are skipped, so for counts [0, 3, 5] the 3-page one is chosen.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
            viewModel.toggleProtection(it)
        } ?: run {
            Toast.makeText(context, "No valid documents to protect", Toast.LENGTH_SHORT).show()
        }
    }
}
