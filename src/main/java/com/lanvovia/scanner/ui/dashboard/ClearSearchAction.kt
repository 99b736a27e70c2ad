/*
 * Wraps a search-change callback as a no-argument action that sends an empty string.
 */
package com.lanvovia.scanner.ui.dashboard

class ClearSearchAction(
    private val onSearchChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSearchChange("")
    }
}
