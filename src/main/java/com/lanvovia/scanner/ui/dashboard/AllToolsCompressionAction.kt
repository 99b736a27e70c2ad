/*
 * Closes the all-tools sheet and opens the compression picker, as a no-argument click callback
 * that writes two shared Compose flags.
 */
package com.lanvovia.scanner.ui.dashboard

internal class AllToolsCompressionAction(
    private val showAllToolsSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val showCompressionPicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = false
        showCompressionPicker.value = true
    }
}
