package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Handles each incremental change in a drag gesture and extends the current stroke. */
internal class SignatureDrag(
    private val currentPoints: MutableState<List<Offset>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        offset: Offset,
    ) {
        // Consumed so other gesture handlers see this move as handled; the absolute position is
        // stored, not the delta.
        change.consume()
        // Append new point to current stroke path.
        currentPoints.value = currentPoints.value + change.position
    }
}
