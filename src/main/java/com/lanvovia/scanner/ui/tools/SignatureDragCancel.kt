package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Handles cancellation of a drag gesture and discards the in-progress stroke. */
internal class SignatureDragCancel(
    private val currentPoints: MutableState<List<Offset>>,
) : () -> Unit {
    override fun invoke() {
        // A cancelled drag never reaches strokes; its points are simply dropped.
        currentPoints.value = emptyList()
    }
}
