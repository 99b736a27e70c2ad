/*
 * Draws the underline under the selected tab of the tab row. It reads the selected index from the
 * shared MutableIntState, the same state DigitizeOcrTabs writes to.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.ui.theme.RoyalBlue500

private fun digitizeOcrSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

@Composable
internal fun DigitizeOcrTabIndicator(
    tabPositions: List<TabPosition>,
    selectedTab: MutableIntState,
) {
    // The index in the state is used directly on tabPositions, so it must stay between 0 and
    // tabPositions.size - 1, or the lookup throws.
    TabRowDefaults.SecondaryIndicator(
        modifier =
            Modifier.tabIndicatorOffset(
                currentTabPosition = tabPositions[digitizeOcrSelectedTab(selectedTab)],
            ),
        color = RoyalBlue500,
        height = 3.dp,
    )
}
