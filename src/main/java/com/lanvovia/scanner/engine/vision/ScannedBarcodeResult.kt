/*
 * Holds one decoded barcode's raw and display text, labels and URL flag.
 */
package com.lanvovia.scanner.engine.vision

data class ScannedBarcodeResult(
    val rawValue: String,
    val displayValue: String,
    val formatLabel: String,
    val valueTypeLabel: String,
    val isUrl: Boolean
)
