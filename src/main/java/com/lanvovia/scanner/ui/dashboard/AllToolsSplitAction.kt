/*
 * Runs the split entry of the all-tools sheet. After closing the sheet and checking the Pro
 * license, it asks the view model to split the first displayed document that has two or more
 * pages.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class AllToolsSplitAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        // The Pro check comes first, so free users get the upgrade dialog even when no document
        // could be split.
        if (!licenseState.value.isPro) {
            upgradeReason.value = "Document Splitting is a Pro feature ($5.99 Lifetime). Extract pages in seconds!"
            showUpgradeProDialog.value = true
            return
        }
        // Sessions with a page count of 0 or 1 are skipped, and the chosen session is always
        // passed to splitDocument with 0 as the second argument.
        displayedSessions.value.firstOrNull { it.pageCount >= 2 }?.let { session ->
            viewModel.splitDocument(session.id, 0)
        } ?: run {
            Toast.makeText(context, "Requires a document with at least 2 pages", Toast.LENGTH_SHORT).show()
        }
    }
}
