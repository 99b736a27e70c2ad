/*
 * Turns a tab-selection callback into a no-argument click handler that always selects FAVORITES.
 */
package com.lanvovia.scanner.ui.dashboard

internal class VeloBottomNavigationFavoritesClick(
    private val onTabSelected: (DashboardTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(DashboardTab.FAVORITES)
    }
}
