/*
 * Returns a callback that closes the digitize dialog through the view model.
 */
package com.lanvovia.scanner.ui.editor

private fun CloseDigitizeDialog(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.closeDigitizeDialog()
    }
}
