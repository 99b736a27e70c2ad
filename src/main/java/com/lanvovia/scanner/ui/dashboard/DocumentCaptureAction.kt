/*
 * Gates camera capture on the license. Free users who already hold three or more valid sessions
 * get the upgrade dialog with a reason message, and everyone else navigates to the camera with
 * "DOCUMENT".
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

class DocumentCaptureAction(
    private val validSessions: List<ScanSession>,
    private val onNavigateToCamera: (String) -> Unit,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With 2 valid sessions a free user may still capture, but at 3 the check blocks.
        if (!licenseState.value.isPro && validSessions.size >= 3) {
            upgradeReason.value = "Free Starter Limit Reached (${validSessions.size}/3 Scans). Upgrade to Pro ($5.99 Lifetime) for Unlimited Scans!"
            showUpgradeProDialog.value = true
        } else onNavigateToCamera("DOCUMENT")
    }
}
