/*
 * Handles the compress menu item: it first collapses the shared menu state, then runs the compress
 * callback.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class VeloDocumentCompressClick(
    private val onCompress: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onCompress()
    }
}
