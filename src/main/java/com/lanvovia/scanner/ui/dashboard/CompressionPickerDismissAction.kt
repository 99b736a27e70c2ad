/*
 * Dismiss handler for the compression picker; it only sets the shared visibility flag to false.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class CompressionPickerDismissAction(
    private val showCompressionPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCompressionPicker.value = false
    }
}
