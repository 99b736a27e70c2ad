/*
 * Builds a wide modal for choosing watermark settings. The public entry composable creates the
 * state holders, and a private body composable renders the controls that read and write them. The
 * text field and the preset chips share one MutableState, so both typing and tapping a chip
 * overwrite the same value. Nothing reaches the caller until Apply, which passes the state to the
 * apply action along with onApplyWatermark. Cancel and outside taps only invoke onDismiss, so
 * edits are discarded.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lanvovia.scanner.engine.pdf.WatermarkConfig

/**
 * Watermark configuration dialog.
 *
 * Exposes knobs for:
 *  • Text  — editable text plus quick-pick preset chips
 *  • Opacity
 *  • Rotation
 *  • Repeat pattern
 *
 * All state is local and held with [remember], so it starts from the
 * defaults each time the dialog enters the composition.
 */
@Composable
fun WatermarkDialog(
    initialText: String = "CONFIDENTIAL",
    onDismiss: () -> Unit,
    onApplyWatermark: (WatermarkConfig) -> Unit
) {
    // remember has no key here, so a later change to initialText while the dialog stays composed
    // is ignored.
    val watermarkText = remember { mutableStateOf(initialText) }
    // The value 0.25 lies inside the slider's range, and the label shows it as "Opacity: 25%".
    val opacity = remember { mutableFloatStateOf(0.25f) }
    val rotationAngle = remember { mutableFloatStateOf(-45f) }
    val repeatPattern = remember { mutableStateOf(true) }
    // This list is rebuilt on every recomposition rather than remembered, but its labels never
    // change.
    val presets = listOf("CONFIDENTIAL", "DRAFT", "COPY", "URGENT", "INTERNAL", "ORIGINAL")

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The usePlatformDefaultWidth = false setting above is what lets fillMaxWidth(0.92f) take
        // 92% of the window width instead of the standard dialog width.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp)),
            color = Color.White,
            tonalElevation = 6.dp
        ) {
            WatermarkDialogContent(
                onDismiss = onDismiss,
                watermarkText = watermarkText,
                presets = presets,
                opacity = opacity,
                rotationAngle = rotationAngle,
                repeatPattern = repeatPattern,
                onApplyWatermark = onApplyWatermark
            )
        }
    }
}

/** The dialog's body: text with preset chips, opacity, rotation, repeat pattern, Cancel / Apply. */
@Composable
private fun WatermarkDialogContent(
    onDismiss: () -> Unit,
    watermarkText: MutableState<String>,
    presets: List<String>,
    opacity: MutableFloatState,
    rotationAngle: MutableFloatState,
    repeatPattern: MutableState<Boolean>,
    onApplyWatermark: (WatermarkConfig) -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Add Watermark", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The field shows watermarkText.value, so a chip tap replaces its contents, and singleLine
        // stops line breaks from being entered.
        OutlinedTextField(
            value = watermarkText.value,
            onValueChange = { watermarkText.value = it },
            label = { Text("Watermark text") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = PresetChipsRowContent(presets, watermarkText))
        // The engine clamps opacity to 0.05–0.85, so the slider offers that range.
        Text("Opacity: ${(opacity.floatValue * 100).toInt()}%")
        // The label above truncates with toInt, so 0.257 shows as 25%. No steps are given, so the
        // slider moves continuously.
        Slider(value = opacity.floatValue, onValueChange = OpacityChangeHandler(opacity), valueRange = 0.05f..0.85f)
        Text("Rotation: ${rotationAngle.floatValue.toInt()}°")
        // The label truncates toward zero, so a value of -44.7 shows as -44°, not -45°.
        Slider(value = rotationAngle.floatValue, onValueChange = RotationChangeHandler(rotationAngle), valueRange = -90f..90f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Giving the label weight(1f) pushes the switch to the row's right edge.
            Text("Repeat pattern", modifier = Modifier.weight(1f))
            Switch(checked = repeatPattern.value, onCheckedChange = RepeatPatternChangeHandler(repeatPattern))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // The action receives the state holders rather than their values, so it can read
            // whatever is current when clicked. onDismiss is not passed to it, so closing the
            // dialog after Apply is left to the caller.
            Button(onClick = ApplyWatermarkAction(onApplyWatermark, watermarkText, opacity, rotationAngle, repeatPattern)) {
                Text("Apply")
            }
        }
    }
}
