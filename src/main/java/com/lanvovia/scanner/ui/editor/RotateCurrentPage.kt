/*
 * Returns a callback that rotates the current page, always passing true to rotateCurrentPage.
 */
package com.lanvovia.scanner.ui.editor

internal fun RotateCurrentPage(
    viewModel: EditorViewModel
): () -> Unit {
    return {
        viewModel.rotateCurrentPage(true)
    }
}
