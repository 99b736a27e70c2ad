package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

/**
 * QR scanning has no license or session-count check. The grid tile passes no sheet; the All Tools
 * sheet passes its state so that it closes first.
 */
internal class QrCodeScanAction(
    private val onNavigateToCamera: (String) -> Unit,
    private val showAllToolsSheet: MutableState<Boolean>? = null
) : () -> Unit {
    override fun invoke() {
        // The sheet closes before navigating; "QR_CODE" is passed to the camera callback as is.
        showAllToolsSheet?.value = false
        onNavigateToCamera("QR_CODE")
    }
}
