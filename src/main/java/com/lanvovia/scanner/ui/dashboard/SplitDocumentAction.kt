/*
 * Closes the all-tools sheet. Pro users then get a split of the first displayed session with at
 * least two pages, and free users get the upgrade dialog instead.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class SplitDocumentAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: MutableState<Boolean>,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
    private val displayedSessions: State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        if (licenseState.value.isPro) {
            // Single-page sessions are skipped. With sessions of 1 and 3 pages, the three-page one
            // is picked, and when none qualifies a toast is shown.
            displayedSessions.value.firstOrNull { it.pageCount >= 2 }?.let {
                viewModel.splitDocument(it.id, 0)
            } ?: Toast.makeText(context, "Requires a document with at least 2 pages", Toast.LENGTH_SHORT).show()
        } else {
            // No page check runs on this path.
            upgradeReason.value = "Document Splitting is a Pro feature ($5.99 Lifetime). Extract pages in seconds!"
            showUpgradeProDialog.value = true
        }
    }
}
