/*
 * Shows the empty-list placeholder. It tells the placeholder whether a non-blank search found
 * nothing and whether the Favorites tab is active, reading both from State during composition.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SearchEmptyPlaceholderItem(
    private val searchQuery: State<String>,
    private val selectedTab: State<DashboardTab>,
) {
    @Composable
    fun LazyItemScope.Content() {
        VeloEmptyPlaceholder(
            isSearchResult = searchQuery.value.isNotBlank(),
            isFavorites = selectedTab.value == DashboardTab.FAVORITES,
        )
    }
}
