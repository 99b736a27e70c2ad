/*
 * Fills a lazy row with one suggestion chip per preset string. Clicking a chip overwrites the
 * watermark text state with that chip's string.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

internal class PresetChipsRowContent(
    private val presetChips: List<String>,
    private val watermarkText: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // An empty list renders no chips. Duplicate strings each get their own chip.
        lazyRow.items(presetChips) { chip ->
            SuggestionChip(
                onClick = { watermarkText.value = chip },
                label = { Text(chip) },
            )
        }
    }
}
