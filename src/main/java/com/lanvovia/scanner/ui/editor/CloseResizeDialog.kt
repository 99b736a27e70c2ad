/*
 * Returns a callback that closes the resize dialog through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun CloseResizeDialog(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.closeResizeDialog()
    }
}
