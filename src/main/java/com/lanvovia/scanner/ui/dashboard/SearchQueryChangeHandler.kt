/*
 * Passes every search query change straight to the dashboard view model.
 */
package com.lanvovia.scanner.ui.dashboard

internal class SearchQueryChangeHandler(private val viewModel: DashboardViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
