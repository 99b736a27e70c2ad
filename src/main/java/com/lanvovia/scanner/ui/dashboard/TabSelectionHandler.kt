/*
 * Routes tab taps: the settings tab navigates away through the callback, and any other tab is
 * selected in the view model.
 */
package com.lanvovia.scanner.ui.dashboard

class TabSelectionHandler(
    private val onNavigateToSettings: () -> Unit,
    private val viewModel: DashboardViewModel,
) : (DashboardTab) -> Unit {
    override fun invoke(tab: DashboardTab) {
        if (tab == DashboardTab.SETTINGS) onNavigateToSettings()
        else viewModel.selectTab(tab)
    }
}
