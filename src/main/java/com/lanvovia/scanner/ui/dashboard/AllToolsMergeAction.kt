/*
 * Handles the merge entry of the all-tools sheet as a no-argument callback. It hides the sheet and
 * sends non-Pro users to the upgrade dialog. Otherwise it opens the merge dialog through the view
 * model, but only when enough documents exist.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class AllToolsMergeAction(
    private val validSessions: List<ScanSession>,
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        // Non-Pro users get only the upgrade reason and dialog, and the session count is never
        // checked for them.
        if (!licenseState.value.isPro) {
            upgradeReason.value = "PDF Merging & Splitting is a Pro feature ($5.99 Lifetime). Consolidate multiple documents into one!"
            showUpgradeProDialog.value = true
            return
        }
        // Merging needs two or more valid sessions, so with 0 or 1 a short toast explains the
        // limit instead.
        if (validSessions.size >= 2) {
            viewModel.openToolDialog(ActiveToolDialog.MERGE)
        } else {
            Toast.makeText(context, "At least 2 valid documents needed to merge", Toast.LENGTH_SHORT).show()
        }
    }
}
