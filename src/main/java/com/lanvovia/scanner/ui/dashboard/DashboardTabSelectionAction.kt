/*
 * Routes a dashboard tab tap: the settings tab leaves through the navigation callback, while any
 * other tab goes to the view model.
 */
package com.lanvovia.scanner.ui.dashboard

internal class DashboardTabSelectionAction(
    private val onNavigateToSettings: () -> Unit,
    private val viewModel: DashboardViewModel
) : (DashboardTab) -> Unit {
    override fun invoke(tab: DashboardTab) {
        if (tab == DashboardTab.SETTINGS) {
            onNavigateToSettings()
        } else {
            viewModel.selectTab(tab)
        }
    }
}
