/*
 * Click handler that only raises the flag that shows the all-tools sheet.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

class ShowAllToolsAction(
    private val showAllToolsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAllToolsSheet.value = true
    }
}
