/*
 * Splits the first displayed document with at least two pages through the view model, after gating
 * on the Pro license. It follows the same steps as the sheet's split action but touches no sheet
 * flag.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class SplitToolAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        // Free users get only the upgrade reason and dialog, and the method returns before reading
        // any session.
        if (!licenseState.value.isPro) {
            upgradeReason.value = "Document Splitting is a Pro feature ($5.99 Lifetime). Extract pages in seconds!"
            showUpgradeProDialog.value = true
            return
        }
        // For page counts [1, 4], the 4-page document is split; if no document has two pages, a
        // toast explains why.
        displayedSessions.value.firstOrNull { it.pageCount >= 2 }?.let { session ->
            viewModel.splitDocument(session.id, 0)
        } ?: run {
            Toast.makeText(context, "Requires a document with at least 2 pages", Toast.LENGTH_SHORT).show()
        }
    }
}
