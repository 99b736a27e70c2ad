/*
 * Hides the all-tools sheet, then calls the camera navigation callback with the fixed string
 * "QR_CODE" as its argument.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class AllToolsCameraAction(
    private val onNavigateToCamera: (String) -> Unit,
    private val showAllToolsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        onNavigateToCamera("QR_CODE")
    }
}
