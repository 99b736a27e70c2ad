/*
 * Opens the upgrade dialog for both license states. Only the reason text differs: it reports Pro
 * status or the free starter scan count.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class FreeStarterUpgradeAction(
    private val validSessions: List<ScanSession>,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The count comes from the list passed at construction, so two valid sessions give "2/3
        // Scans Used".
        upgradeReason.value = if (licenseState.value.isPro) "ScanMatrix Pro Lifetime Active" else "Free Starter: ${validSessions.size}/3 Scans Used"
        showUpgradeProDialog.value = true
    }
}
