/*
 * Returns a callback that closes the title dialog through the view model.
 */
package com.lanvovia.scanner.ui.editor

internal fun CloseTitleDialog(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.closeTitleDialog()
    }
}
