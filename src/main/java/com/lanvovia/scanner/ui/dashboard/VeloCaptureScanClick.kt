/*
 * Wraps the scan callback as a function object that forwards each call unchanged.
 */
package com.lanvovia.scanner.ui.dashboard

internal class VeloCaptureScanClick(
    private val onScanClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onScanClick()
    }
}
