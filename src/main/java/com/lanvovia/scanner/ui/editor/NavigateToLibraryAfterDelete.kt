/*
 * Wraps onNavigateToLibrary in a new no-argument lambda that just calls it.
 */
package com.lanvovia.scanner.ui.editor

internal fun NavigateToLibraryAfterDelete(
    onNavigateToLibrary: () -> Unit
): () -> Unit {
    return {
        onNavigateToLibrary()
    }
}
