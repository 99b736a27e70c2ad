/*
 * Turns a tab-selection callback into a no-argument click handler that always selects SETTINGS.
 */
package com.lanvovia.scanner.ui.dashboard

internal class VeloBottomNavigationSettingsClick(
    private val onTabSelected: (DashboardTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(DashboardTab.SETTINGS)
    }
}
