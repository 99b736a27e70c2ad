/*
 * Emits two tabs, Text and AI Analysis, bound to one shared index state. Each tab shows as
 * selected when the index equals its position (0 or 1), and clicking it sets the index to that
 * value.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TabSelectorContent(
    private val selectedTab: androidx.compose.runtime.MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = { selectedTab.intValue = 0 },
            text = { Text("Text") },
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = { selectedTab.intValue = 1 },
            text = { Text("AI Analysis") },
        )
    }
}
