/*
 * Applies the same license gate as camera capture. When the gate passes, it launches the system
 * content picker, and the chosen images come back as a list of URIs to whatever callback the
 * launcher was registered with.
 */
package com.lanvovia.scanner.ui.dashboard

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

class GalleryImportAction(
    private val validSessions: List<ScanSession>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The limit check uses the list passed in at construction, not a State, so it reflects the
        // sessions as of when this handler was built.
        if (!licenseState.value.isPro && validSessions.size >= 3) {
            upgradeReason.value = "Free Starter Limit Reached (${validSessions.size}/3 Scans). Upgrade to Pro ($5.99 Lifetime) for Unlimited Scans!"
            showUpgradeProDialog.value = true
        } else galleryLauncher.launch("image/*")
    }
}
