package com.lanvovia.scanner.ui.editor

import androidx.compose.ui.geometry.Offset

private fun CommitCleanupStrokes(
    viewModel: EditorViewModel
): (List<List<Offset>>, Float, Float, Float) -> Unit {
    // Each inner list holds one stroke's points; the three floats keep their order: x, y, scale.
    return { strokes, pageX, pageY, pageScale ->
        viewModel.commitCleanupStrokes(strokes, pageX, pageY, pageScale)
    }
}
