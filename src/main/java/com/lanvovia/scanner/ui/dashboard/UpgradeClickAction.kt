/*
 * Sets the upgrade dialog's reason text from the license state, then shows the dialog.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo

private class UpgradeClickAction(
    private val freeCapacityLabel: String,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Pro licenses get a fixed lifetime-active message; otherwise the caller-supplied free
        // capacity label is shown.
        upgradeReason.value = if (licenseState.value.isPro) "ScanMatrix Pro Lifetime Active" else freeCapacityLabel
        showUpgradeProDialog.value = true
    }
}
