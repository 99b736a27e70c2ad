package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

/** Clears all strokes and resets the canvas and active path. */
internal class ClearSignature(
    private val strokes: SnapshotStateList<SignatureStroke>,
    private val currentPoints: MutableState<List<Offset>>,
) : () -> Unit {
    override fun invoke() {
        strokes.clear()
        // Also drops a drag in progress so no partial stroke survives the clear.
        currentPoints.value = emptyList()
    }
}
