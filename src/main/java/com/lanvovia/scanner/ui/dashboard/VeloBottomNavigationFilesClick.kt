/*
 * Turns a tab-selection callback into a no-argument click handler that always selects FILES.
 */
package com.lanvovia.scanner.ui.dashboard

internal class VeloBottomNavigationFilesClick(
    private val onTabSelected: (DashboardTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(DashboardTab.FILES)
    }
}
