/*
 * Returns a callback that deletes the current page, handing deleteCurrentPage a lambda that
 * navigates to the library.
 */
package com.lanvovia.scanner.ui.editor

internal fun DeleteCurrentPage(
    viewModel: EditorViewModel,
    onNavigateToLibrary: () -> Unit
): () -> Unit {
    return {
        viewModel.deleteCurrentPage(NavigateToLibraryAfterDelete(onNavigateToLibrary))
    }
}
