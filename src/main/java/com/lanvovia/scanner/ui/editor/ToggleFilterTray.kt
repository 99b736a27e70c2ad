/*
 * Returns a callback that shows or hides the filter tray through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun ToggleFilterTray(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.toggleFilterTray()
    }
}
