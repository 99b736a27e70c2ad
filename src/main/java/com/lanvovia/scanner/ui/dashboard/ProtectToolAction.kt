/*
 * Toggles protection on the first displayed session that has at least one page, or shows a toast
 * when the list is empty or every session has zero pages.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.model.ScanSession

class ProtectToolAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val displayedSessions: State<List<ScanSession>>,
) : () -> Unit {
    override fun invoke() {
        val target = displayedSessions.value.firstOrNull { it.pageCount > 0 }
        if (target != null) viewModel.toggleProtection(target)
        else Toast.makeText(context, "No valid documents to protect", Toast.LENGTH_SHORT).show()
    }
}
