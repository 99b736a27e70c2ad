package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
    // initialText is read only when this state is first created; a changed argument is ignored
    // while the dialog stays in the composition.
    val watermarkText = remember { mutableStateOf(initialText) }
    val opacity = remember { mutableFloatStateOf(0.25f) }
    val rotationAngle = remember { mutableFloatStateOf(-45f) }
    val repeatPattern = remember { mutableStateOf(true) }
    val presets = listOf("CONFIDENTIAL", "DRAFT", "COPY", "URGENT", "INTERNAL", "ORIGINAL")

    // Platform default width is turned off so the Surface's fillMaxWidth(0.92f) sets the width
    // instead, leaving about 4% on each side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp)),
            color = Color.White,
            tonalElevation = 6.dp
        ) {
            // The MutableState holders themselves are passed, not their values, so the content can
            // write edits back into this dialog's state.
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
