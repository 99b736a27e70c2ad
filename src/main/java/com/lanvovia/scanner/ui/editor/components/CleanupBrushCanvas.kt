/*
 * Shows one page bitmap fitted and centred in the available space, lets the user paint freehand
 * strokes over it, and provides a toolbar for brush colour, brush radius and closing. The stroke
 * list is remembered per bitmap, so a new bitmap starts with an empty list. Each drag first adds a
 * one-point stroke, then keeps extending that last stroke. When the drag ends, that stroke and the
 * fit geometry are converted from pixels to dp and passed to the callback. The caller owns the
 * brush colour and radius: this code reads them and reports changes through the callbacks.
 */
package com.lanvovia.scanner.ui.editor.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400
import com.lanvovia.scanner.ui.theme.Teal500
import kotlin.math.min

/**
 * The page fitted on screen with a brush drawn over it. Each finished stroke goes to
 * [onStrokeFinish] as (strokes, scale, offsetX, offsetY) in dp, the brush radius's unit: points
 * and the image's offset in the canvas in dp, scale in dp per image pixel.
 */
@Composable
fun CleanupBrushCanvas(
    activeBitmap: Bitmap,
    brushColor: Color,
    brushRadiusDp: Float,
    onBrushColorChange: (Color) -> Unit,
    onBrushRadiusChange: (Float) -> Unit,
    onStrokeFinish: (List<List<Offset>>, Float, Float, Float) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the bitmap, so the conversion runs once per bitmap rather than on every
    // recomposition.
    val image = remember(activeBitmap) { activeBitmap.asImageBitmap() }
    // A finished stroke stays drawn until the rewritten page image replaces this bitmap.
    val strokes = remember(activeBitmap) { mutableStateListOf<List<Offset>>() }
    // Pixels per dp. Dividing by it turns a touch point of (550, 275) px at density 2.75 into
    // (200, 100) dp.
    val density = LocalDensity.current.density

    Column(modifier = modifier.fillMaxSize().background(Slate950)) {
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Constraints are in pixels, so scale and offsets below are pixel values until divided
            // by density.
            val boxWidth = constraints.maxWidth.toFloat()
            val boxHeight = constraints.maxHeight.toFloat()
            // The smaller ratio keeps the whole page visible. For a 1080x1800 box and a 2160x2880
            // image, the ratios are 0.5 and 0.625, so scale is 0.5 and the page is drawn at
            // 1080x1440.
            val scale = min(boxWidth / image.width, boxHeight / image.height)
            // The leftover space is split evenly on both sides. In the example above, offsetX is 0
            // and offsetY is (1800 - 1440) / 2 = 180.
            val offsetX = (boxWidth - image.width * scale) / 2f
            val offsetY = (boxHeight - image.height * scale) / 2f
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = "Page clean-up" }
                    .pointerInput(activeBitmap, scale, density) {
                        // The gesture block restarts when the bitmap, scale or density changes, so
                        // its lambdas use current values. A drag appends a point by assigning a
                        // new list to the last slot, and that assignment is what the snapshot list
                        // observes to trigger a redraw. On drag end, only the latest stroke is
                        // sent, wrapped as a one-element list. scale / density gives dp per image
                        // pixel: 0.5 px per image pixel at density 2 gives 0.25.
                        detectDragGestures(
                            onDragStart = { strokes.add(listOf(it)) },
                            onDrag = { change, _ ->
                                strokes[strokes.lastIndex] = strokes.last() + change.position
                            },
                            onDragEnd = {
                                val stroke = strokes.last().map { it / density }
                                onStrokeFinish(listOf(stroke), scale / density, offsetX / density, offsetY / density)
                            }
                        )
                    }
            ) {
                // Offsets and size are truncated to whole pixels for drawing, while touch points
                // and the reported offsets keep their fractional parts.
                drawImage(
                    image = image,
                    dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()),
                    dstSize = IntSize((image.width * scale).toInt(), (image.height * scale).toInt())
                )
                // Strokes are drawn in the pixel coordinates they were recorded in, using the
                // current brush colour and radius. Changing either one redraws every stroke still
                // on screen with the new value.
                strokes.forEach { stroke ->
                    val path = Path().apply {
                        // Each stroke has at least one point, because onDragStart creates it with
                        // the first touch position.
                        moveTo(stroke[0].x, stroke[0].y)
                        stroke.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // The stroke width is the diameter, so a radius of 10 dp at density 2 draws 40
                    // px wide lines.
                    drawPath(
                        path = path,
                        color = brushColor,
                        style = Stroke(
                            width = brushRadiusDp.dp.toPx() * 2f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }
        }

        // Brush colour, brush size and Done.
        Row(
            modifier = Modifier.fillMaxWidth().background(Slate900).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Two fixed swatches. The one equal to the current brush colour gets the teal border,
            // and any other brush colour leaves both unmarked.
            listOf(Color.White, Color.Black).forEach { color ->
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(2.dp, if (color == brushColor) Teal400 else Slate900, CircleShape)
                        .clickable { onBrushColorChange(color) }
                )
            }
            // The radius is reported in dp within 4 to 40. Whether it changes depends on the
            // caller updating brushRadiusDp.
            Slider(
                value = brushRadiusDp,
                onValueChange = onBrushRadiusChange,
                valueRange = 4f..40f,
                colors = SliderDefaults.colors(thumbColor = Teal400, activeTrackColor = Teal500),
                modifier = Modifier.weight(1f)
            )
            // Done only calls onClose, since each stroke was already passed on when its drag
            // ended.
            TextButton(onClick = onClose) {
                Text("Done", color = Teal400)
            }
        }
    }
}
