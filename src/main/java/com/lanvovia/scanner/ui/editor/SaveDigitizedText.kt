/*
 * Returns a callback that hands the given text to the view model's saveDigitizedText.
 */
package com.lanvovia.scanner.ui.editor

private fun SaveDigitizedText(
    viewModel: EditorViewModel
): (String) -> Unit {
    return {
        viewModel.saveDigitizedText(it)
    }
}
