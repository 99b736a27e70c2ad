/*
 * Imports gallery images when the license allows another scan. Otherwise it shows the upgrade
 * dialog with a reason built from the free scan limit in the license state.
 */
package com.lanvovia.scanner.ui.dashboard

import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.model.ScanSession

internal class DocumentGalleryAction(
    private val validSessions: List<ScanSession>,
    private val galleryLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<android.net.Uri>>,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: androidx.compose.runtime.MutableState<String>,
    private val showUpgradeProDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Uses the same scan-count check as the camera path, based on the validSessions size
        // captured at construction.
        if (LicenseManager.canCreateScan(validSessions.size)) {
            galleryLauncher.launch("image/*")
        } else {
            upgradeReason.value = "Free Starter is full. Your library can hold up to ${licenseState.value.maxFreeScans} active documents."
            showUpgradeProDialog.value = true
        }
    }
}
