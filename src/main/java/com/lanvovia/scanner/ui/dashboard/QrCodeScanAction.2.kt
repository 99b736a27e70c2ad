package com.lanvovia.scanner.ui.dashboard

class QrCodeScanAction(
    private val onNavigateToCamera: (String) -> Unit,
) : () -> Unit {
    /**
     * QR scanning has no license or session-count check.
     */
    override fun invoke() = onNavigateToCamera("QR_CODE")
}
