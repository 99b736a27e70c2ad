/*
 * Opens the e-sign dialog for the first displayed document with pages, behind the Pro license
 * gate. It closes no sheet and shows a toast when no document qualifies.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class SignatureToolAction(
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>
) : () -> Unit {
    override fun invoke() {
        // Free users are stopped here with the upgrade reason and dialog before any session is
        // looked up.
        if (!licenseState.value.isPro) {
            upgradeReason.value = "Signature stamping is a Pro feature ($5.99 Lifetime). Sign contracts on the go!"
            showUpgradeProDialog.value = true
            return
        }
        // Sessions are read from the State at tap time, so the choice follows the list currently
        // displayed.
        displayedSessions.value.firstOrNull { it.pageCount > 0 }?.let {
            viewModel.openToolDialog(ActiveToolDialog.ESIGN, it)
        } ?: run {
            Toast.makeText(context, "Scan or import a document first", Toast.LENGTH_SHORT).show()
        }
    }
}
