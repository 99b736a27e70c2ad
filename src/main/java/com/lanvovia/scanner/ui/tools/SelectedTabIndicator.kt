/*
 * Draws the tab row's selected-tab indicator as a 3 dp RoyalBlue500 secondary indicator. It is
 * offset to the position of the tab whose index the shared state holds. It follows that index as
 * it changes.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.ui.theme.RoyalBlue500

internal class SelectedTabIndicator(
    private val selectedTab: MutableIntState,
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        val modifier = with(TabRowDefaults) {
            // The index must be within tabPositions, so with two tabs it can only be 0 or 1.
            Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue])
        }
        TabRowDefaults.SecondaryIndicator(
            modifier = modifier,
            height = 3.dp,
            color = RoyalBlue500,
        )
    }
}
