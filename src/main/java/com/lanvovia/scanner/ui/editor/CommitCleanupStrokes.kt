package com.lanvovia.scanner.ui.editor

import androidx.compose.ui.geometry.Offset

internal fun CommitCleanupStrokes(
    viewModel: EditorViewModel
): (List<List<Offset>>, Float, Float, Float) -> Unit {
    // Each inner list holds one stroke's points; the three floats come as scale, x, y, the order
    // that commitCleanupStrokes takes.
    return { strokes, pageScale, pageX, pageY ->
        viewModel.commitCleanupStrokes(strokes, pageScale, pageX, pageY)
    }
}
