/*
 * Wraps a callback as a function object that calls it on each invocation.
 */
package com.lanvovia.scanner.ui.dashboard

internal class BadgeClickAction(
    private val onBadgeClick: () -> Unit,
) : () -> Unit {
    override fun invoke() { onBadgeClick() }
}
