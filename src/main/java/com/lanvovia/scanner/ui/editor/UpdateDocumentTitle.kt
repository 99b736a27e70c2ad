/*
 * Returns a callback that passes edited title text to the view model's updateDocumentTitle.
 */
package com.lanvovia.scanner.ui.editor

internal fun UpdateDocumentTitle(
    viewModel: EditorViewModel
): (String) -> Unit {
    return {
        viewModel.updateDocumentTitle(it)
    }
}
