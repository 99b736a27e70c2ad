/*
 * Handles the watermark menu item: it first collapses the shared menu state, then runs the
 * watermark callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentWatermarkClick(
    private val onWatermark: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onWatermark()
    }
}
