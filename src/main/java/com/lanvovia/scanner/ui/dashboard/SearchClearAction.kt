/*
 * Turns the String callback into a no-argument action that always passes an empty string.
 */
package com.lanvovia.scanner.ui.dashboard

/** Clears the search query. */
internal class SearchClearAction(
    private val onSearchChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() { onSearchChange("") }
}
