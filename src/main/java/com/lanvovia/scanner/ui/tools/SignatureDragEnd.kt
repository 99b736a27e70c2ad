/*
 * Commits the in-progress point list as a stroke when a drag finishes, then clears the live points
 * for the next gesture.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Handles the end of a drag gesture and finalizes the current stroke. */
internal class SignatureDragEnd(
    private val strokes: SnapshotStateList<SignatureStroke>,
    private val activeColor: Color,
    private val scope: PointerInputScope,
    private val currentPoints: MutableState<List<Offset>>,
) : () -> Unit {
    override fun invoke() {
        // One-point lists are dropped, matching the canvas, which never draws them.
        if (currentPoints.value.size > 1) {
            strokes.add(
                SignatureStroke(
                    points = currentPoints.value,
                    color = activeColor,
                    strokeWidthPx = with(scope) { 4.dp.toPx() },
                ),
            )
        }
        // Cleared in every case so a dropped stroke does not linger in the live drawing.
        currentPoints.value = emptyList()
    }
}
