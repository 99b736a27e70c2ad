// Stand-in for ML Kit's BarcodeScanning entry point (com.google.mlkit:barcode-scanning): hands out the
// ZXing-backed BarcodeScanner of this folder.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
