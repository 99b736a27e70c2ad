package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class QrCodeScanAction(
    private val onNavigateToCamera: (String) -> Unit,
    private val showAllToolsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The sheet closes before navigating; "QR_CODE" is passed to the camera callback as is.
        showAllToolsSheet.value = false
        onNavigateToCamera("QR_CODE")
    }
}
