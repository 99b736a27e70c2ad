package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableIntState

/** Selects a signature color by its position in the color picker list. */
internal class SelectSignatureColor(
    private val index: Int,
    private val selectedColorIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // index is fixed at construction; no bounds check happens here.
        selectedColorIndex.intValue = index
    }
}
