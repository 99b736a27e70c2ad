/*
 * Opens the watermark dialog for the first displayed document with pages, with no license check,
 * or shows a toast when no such document exists.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.model.ScanSession

internal class WatermarkToolAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        // A document needs a pageCount above 0 to qualify, so sessions without pages are never
        // passed to the dialog.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
            viewModel.openToolDialog(ActiveToolDialog.WATERMARK, it)
        } ?: run {
            Toast.makeText(context, "Scan or import a document first", Toast.LENGTH_SHORT).show()
        }
    }
}
