/*
 * Returns a callback that passes the given radius straight to setCleanupBrushRadius.
 */
package com.lanvovia.scanner.ui.editor

internal fun SetCleanupBrushRadius(
    viewModel: EditorViewModel
): (Float) -> Unit {
    return {
        viewModel.setCleanupBrushRadius(it)
    }
}
