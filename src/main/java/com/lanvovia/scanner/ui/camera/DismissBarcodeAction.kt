/*
 * Callback that forwards to the view model's dismissScannedBarcode.
 */
package com.lanvovia.scanner.ui.camera

internal class DismissBarcodeAction(
    private val viewModel: CameraViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissScannedBarcode()
    }
}
