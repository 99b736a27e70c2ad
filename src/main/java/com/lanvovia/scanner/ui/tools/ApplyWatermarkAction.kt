/*
 * Builds a WatermarkConfig from the Compose states it was given and passes it to the supplied
 * callback. It keeps no state of its own.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.lanvovia.scanner.engine.pdf.WatermarkConfig

internal class ApplyWatermarkAction(
    private val onApplyWatermark: (WatermarkConfig) -> Unit,
    private val watermarkText: MutableState<String>,
    private val opacity: MutableFloatState,
    private val rotationAngle: MutableFloatState,
    private val repeatPattern: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call reads the states again, so the config uses their latest values. The text is
     * trimmed of surrounding whitespace before use.
     */
    override fun invoke() {
        // The fifth constructor parameter keeps its default value
        val watermarkConfig = WatermarkConfig(
            watermarkText.value.trim(),
            opacity.floatValue,
            50.0f,
            rotationAngle.floatValue,
            repeatPattern = repeatPattern.value,
        )
        onApplyWatermark(watermarkConfig)
    }
}
