/*
 * Callback that selects the HOME tab through the supplied handler.
 */
package com.lanvovia.scanner.ui.dashboard

internal class SelectHomeTabAction(
    private val onTabSelected: (DashboardTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(DashboardTab.HOME)
    }
}
