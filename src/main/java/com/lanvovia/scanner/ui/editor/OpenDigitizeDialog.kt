/*
 * Returns a callback that opens the digitize dialog through the view model.
 */
package com.lanvovia.scanner.ui.editor

private fun OpenDigitizeDialog(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.openDigitizeDialog()
    }
}
