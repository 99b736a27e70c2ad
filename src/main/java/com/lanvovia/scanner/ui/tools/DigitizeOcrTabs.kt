/*
 * Emits the two tabs of the tab row, "MY DOCUMENTS" at index 0 and "ALL TOOLS" at index 1. Each
 * tab is marked selected by comparing the shared MutableIntState with its own index, and clicking
 * a tab writes that index back. Writing to the state recomposes these tabs and the indicator that
 * reads the same value.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private val myDocumentsTabLabel: String get() = "MY DOCUMENTS"

private val allToolsTabLabel: String get() = "ALL TOOLS"

private fun digitizeOcrSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

/**
 * Writes 0, the index of the first tab emitted below, so the order of the Tab calls must match
 * these indices.
 */
private fun selectFirstTab(selectedTab: MutableIntState) {
    selectedTab.intValue = 0
}

private fun selectSecondTab(selectedTab: MutableIntState) {
    selectedTab.intValue = 1
}

@Composable
internal fun DigitizeOcrTabs(
    selectedTab: MutableIntState,
) {
    // If the state holds a value other than 0 or 1, neither tab shows as selected.
    Tab(
        selected = digitizeOcrSelectedTab(selectedTab) == 0,
        onClick = {
            selectFirstTab(selectedTab)
        },
        text = {
            Text(
                text = myDocumentsTabLabel,
            )
        },
    )
    Tab(
        selected = digitizeOcrSelectedTab(selectedTab) == 1,
        onClick = {
            selectSecondTab(selectedTab)
        },
        text = {
            Text(
                text = allToolsTabLabel,
            )
        },
    )
}
