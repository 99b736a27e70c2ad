/*
 * Returns a callback that converts the picked Compose Color to an ARGB int before setting the
 * cleanup brush color.
 */
package com.lanvovia.scanner.ui.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal fun SetCleanupBrushColor(
    viewModel: EditorViewModel
): (Color) -> Unit {
    return {
        viewModel.setCleanupBrushColor(it.toArgb())
    }
}
