/*
 * Returns a callback that opens the resize dialog through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun OpenResizeDialog(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.openResizeDialog()
    }
}
