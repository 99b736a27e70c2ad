/*
 * Invoking this adapter runs the wrapped sheet item's onClick handler.
 */
package com.lanvovia.scanner.ui.dashboard

internal class AllToolItemClickAction(
    private val item: AllToolSheetItem,
) : () -> Unit {
    override fun invoke() {
        item.onClick()
    }
}
