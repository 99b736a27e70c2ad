package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Detects continuous touch input (drag) and translates it into vector stroke paths.
 * Leverages Compose's gesture detectors to capture pointer locations.
 */
internal suspend fun PointerInputScope.detectSignatureDrag(
    currentPoints: MutableState<List<Offset>>,
    strokes: SnapshotStateList<SignatureStroke>,
    activeColor: Color,
) {
    // All four handlers share currentPoints, and strokes changes only on drag end. This suspends
    // while the pointer input block runs, handling one drag after another.
    detectDragGestures(
        onDragStart = SignatureDragStart(currentPoints),
        onDragEnd = SignatureDragEnd(strokes, activeColor, this, currentPoints),
        onDragCancel = SignatureDragCancel(currentPoints),
        onDrag = SignatureDrag(currentPoints),
    )
}
