/*
 * Launches the watermark dialog for a displayed session that has pages, or shows a toast when no
 * such session exists.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.model.ScanSession

internal class AllToolsWatermarkAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: MutableState<Boolean>,
    private val displayedSessions: State<List<ScanSession>>,
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        // Takes the first session in list order whose pageCount is above zero; an empty list, or
        // one where every session has zero pages, falls through to the toast.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }
            ?.let { viewModel.openToolDialog(ActiveToolDialog.WATERMARK, it) }
            ?: Toast.makeText(context, "Scan or import a document first", Toast.LENGTH_SHORT).show()
    }
}
