/*
 * Click handler that opens the compression dialog for a usable session, or shows a short toast
 * when there is none.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.model.ScanSession

class CompressionToolAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val displayedSessions: State<List<ScanSession>>,
) : () -> Unit {
    override fun invoke() {
        // The list is read at click time and sessions with zero pages are skipped, so for page
        // counts 0, 3 and 5 the second session is chosen.
        val target = displayedSessions.value.firstOrNull { it.pageCount > 0 }
        if (target != null) viewModel.openToolDialog(ActiveToolDialog.COMPRESSION, target)
        else Toast.makeText(context, "No valid documents to compress", Toast.LENGTH_SHORT).show()
    }
}
