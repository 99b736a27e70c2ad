/*
 * No-argument callback that forwards each call to the view model's dismissDialog.
 */
package com.lanvovia.scanner.ui.dashboard

internal class DismissDialogAction(
    private val viewModel: DashboardViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDialog()
    }
}
