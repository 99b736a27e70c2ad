/*
 * Returns a callback that exits cleanup mode through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun CloseCleanupMode(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.closeCleanupMode()
    }
}
