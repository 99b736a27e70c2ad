/*
 * Returns a callback that switches cleanup mode on or off through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun ToggleCleanupMode(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.toggleCleanupMode()
    }
}
