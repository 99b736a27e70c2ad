/*
 * Runs the signature entry of the all-tools sheet. It closes the sheet, gates the feature on the
 * Pro license, and opens the e-sign dialog for the first displayed session that has pages.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class AllToolsSignatureAction(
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
        // Non-Pro users see only the upgrade dialog with this reason, and no document is looked
        // up.
        if (!licenseState.value.isPro) {
            upgradeReason.value = "Signature stamping is a Pro feature ($5.99 Lifetime). Sign contracts on the go!"
            showUpgradeProDialog.value = true
            return
        }
        // Only the first session with at least one page is used; an empty list, or one where every
        // session has no pages, shows a toast instead.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
            viewModel.openToolDialog(ActiveToolDialog.ESIGN, it)
        } ?: run {
            Toast.makeText(context, "Scan or import a document first", Toast.LENGTH_SHORT).show()
        }
    }
}
