/*
 * Handles the menu's dismiss request by setting the shared expanded state to false and doing
 * nothing else.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentMenuDismiss(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
