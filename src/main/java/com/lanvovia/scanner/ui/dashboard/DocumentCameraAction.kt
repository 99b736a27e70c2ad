/*
 * Starts camera scanning in DOCUMENT mode when the license allows another scan. Otherwise it sets
 * an upgrade reason that quotes the free scan limit and shows the upgrade dialog.
 */
package com.lanvovia.scanner.ui.dashboard

import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.model.ScanSession

internal class DocumentCameraAction(
    private val validSessions: List<ScanSession>,
    private val onNavigateToCamera: (String) -> Unit,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The limit is checked against the size of the validSessions list captured at
        // construction, not against the live displayed list.
        if (LicenseManager.canCreateScan(validSessions.size)) {
            onNavigateToCamera("DOCUMENT")
        } else {
            upgradeReason.value = "Free Starter is full. Your library can hold up to ${licenseState.value.maxFreeScans} active documents."
            showUpgradeProDialog.value = true
        }
    }
}
