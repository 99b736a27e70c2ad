/*
 * Closes the all-tools sheet, then checks the license before the document count. Non-Pro users get
 * the upgrade dialog, Pro users with at least two valid sessions get the merge dialog, and all
 * others get a toast.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class MergeDocumentsAction(
    private val validSessions: List<ScanSession>,
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val showAllToolsSheet: MutableState<Boolean>,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        if (!licenseState.value.isPro) {
            upgradeReason.value = "PDF Merging & Splitting is a Pro feature ($5.99 Lifetime). Consolidate multiple documents into one!"
            showUpgradeProDialog.value = true
        } else if (validSessions.size >= 2) {
            viewModel.openToolDialog(ActiveToolDialog.MERGE)
        } else {
            Toast.makeText(context, "At least 2 valid documents needed to merge", Toast.LENGTH_SHORT).show()
        }
    }
}
