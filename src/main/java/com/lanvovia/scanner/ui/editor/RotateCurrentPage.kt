package com.lanvovia.scanner.ui.editor

private fun RotateCurrentPage(
    viewModel: EditorViewModel
): () -> Unit {
    // Always passes true; this callback never sends false to rotateCurrentPage.
    return {
        viewModel.rotateCurrentPage(true)
    }
}
