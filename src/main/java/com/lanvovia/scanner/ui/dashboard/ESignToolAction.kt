/*
 * Closes the all-tools sheet, then gates signing on the license. Pro users get the e-sign dialog
 * for the first displayed session with pages, and other users get the upgrade dialog with a
 * reason.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class ESignToolAction(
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
        // The license is read from state at tap time, so a change in license status takes effect
        // on the next tap.
        if (licenseState.value.isPro) {
            displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
                viewModel.openToolDialog(ActiveToolDialog.ESIGN, it)
            } ?: Toast.makeText(context, "Scan or import a document first", Toast.LENGTH_SHORT).show()
        } else {
            // On the non-Pro path no session check runs, so the upgrade prompt appears even when
            // the list is empty.
            upgradeReason.value = "Signature stamping is a Pro feature ($5.99 Lifetime). Sign contracts on the go!"
            showUpgradeProDialog.value = true
        }
    }
}
