/*
 * Holds the scanner preferences as an immutable value with a default for every field, so changes
 * are made with copy. For example, autoCaptureDelayMs defaults to 1000 ms, one second.
 */
package com.lanvovia.scanner.ui.settings

import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat

data class ScannerSettings(
    val autoCaptureEnabled: Boolean = true,
    val autoCaptureDelayMs: Int = 1000,
    val hapticFeedbackEnabled: Boolean = true,
    val defaultFilter: ColorFilterType = ColorFilterType.MAGIC_COLOR,
    val defaultPageFormat: PageFormat = PageFormat.ORIGINAL,
    val pdfQuality: Int = 85,
    val ocrEnabled: Boolean = true
)
