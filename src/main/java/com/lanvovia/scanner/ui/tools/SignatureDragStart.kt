package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Handles the start of a drag gesture and begins a new stroke. */
internal class SignatureDragStart(
    private val currentPoints: MutableState<List<Offset>>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Replaces any leftover points so each drag begins a fresh stroke.
        currentPoints.value = listOf(offset)
    }
}
