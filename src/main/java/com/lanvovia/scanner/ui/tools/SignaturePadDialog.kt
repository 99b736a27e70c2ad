/*
 * Takes a signature drawn by finger and where it should sit on the page. Finished strokes live in
 * a state list and the stroke in progress lives in a separate list of points. Both lists, with the
 * active colour, go to the drag detector and the canvas drawer. The pad's pixel size is recorded
 * on layout. Three sliders hold the placement as fractions. Apply gets the state holders rather
 * than their values, so it reads the strokes, size and sliders as they are at the moment of the
 * tap.
 */
package com.lanvovia.scanner.ui.tools

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Signature pad: draw with a finger in one of the ink colours, place the signature on the first
 * page with the position and size sliders, then apply; [onSignatureSaved] gets the rendered
 * signature and its placement.
 */
@Composable
fun SignaturePadDialog(
    onDismiss: () -> Unit,
    onSignatureSaved: (Bitmap, SignaturePlacement) -> Unit
) {
    // Finished strokes. It is a snapshot list, so adding or clearing one redraws the canvas.
    val strokes = remember { mutableStateListOf<SignatureStroke>() }
    // An immutable list in a MutableState, so changes must assign a new list for the canvas to see
    // them.
    val currentPoints = remember { mutableStateOf(emptyList<Offset>()) }
    // Stays Zero until the pad's first layout.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val selectedColorIndex = remember { mutableIntStateOf(0) }
    // Built on every recomposition but read only as the first values of the remembered states
    // below, so it never resets a moved slider.
    val defaults = SignaturePlacement()
    val posX = remember { mutableFloatStateOf(defaults.horizontalPosition) }
    val posY = remember { mutableFloatStateOf(defaults.verticalPosition) }
    // A fraction of the page width. At 0.3 on a page 2480 px wide, the signature is 744 px wide.
    // Its height follows the pad bitmap's shape, so a 900×300 pad image becomes 248 px high.
    val scaleRatio = remember { mutableFloatStateOf(defaults.scaleRatio) }
    // Index 0, black, is the starting ink colour.
    val inkColors = listOf(Color.Black, Color(0xFF1E3A8A), Color(0xFFB91C1C))
    // Only new strokes use this colour. Each finished stroke keeps the colour it was drawn with.
    val activeColor = inkColors[selectedColorIndex.intValue]

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).clip(RoundedCornerShape(24.dp)),
            color = Color.White,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sign Document", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // pointerInput is keyed on activeColor, so gesture detection restarts when the
                // colour changes. Without the key, new strokes would keep the colour captured when
                // detection first started.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .border(1.dp, Color(0xFFCBD5E1), RoundedCornerShape(12.dp))
                        .onSizeChanged { canvasSize.value = it }
                        .pointerInput(activeColor) { detectSignatureDrag(currentPoints, strokes, activeColor) }
                        .testTag("signaturePad")
                ) {
                    Canvas(modifier = Modifier.fillMaxSize(), onDraw = SignatureCanvasDraw(strokes, activeColor, currentPoints))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The selected swatch is drawn at 32dp and the others at 24dp.
                    inkColors.forEachIndexed { index, color ->
                        Box(
                            modifier = Modifier
                                .size(if (index == selectedColorIndex.intValue) 32.dp else 24.dp)
                                .clip(CircleShape)
                                .background(color)
                                .clickable(onClick = SelectSignatureColor(index, selectedColorIndex))
                        )
                    }
                }
                Text("Horizontal position")
                // The position sliders use the default 0..1 range as fractions of the page,
                // measured to the signature's centre. For example, 0.8 on a page 1000 px wide
                // centres it at 800 px.
                Slider(value = posX.floatValue, onValueChange = UpdatePosX(posX))
                Text("Vertical position")
                Slider(value = posY.floatValue, onValueChange = UpdatePosY(posY))
                Text("Size")
                // Limited to 0.1–0.6 of the page width.
                Slider(value = scaleRatio.floatValue, onValueChange = UpdateScaleRatio(scaleRatio), valueRange = 0.1f..0.6f)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Clear empties both the finished strokes and the stroke in progress.
                    TextButton(onClick = ClearSignature(strokes, currentPoints)) { Text("Clear") }
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Button(onClick = SaveSignatureAction(strokes, onSignatureSaved, canvasSize, posX, posY, scaleRatio)) {
                        Text("Apply")
                    }
                }
            }
        }
    }
}
