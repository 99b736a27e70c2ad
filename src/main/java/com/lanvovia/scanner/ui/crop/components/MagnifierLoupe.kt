/*
 * Positions a square canvas with `offset` so that its center sits 90dp above the screen touch
 * point. Inside that canvas it clips drawing to a circle and paints a dark backdrop. It then
 * scales a square window of the bitmap, whose width is the canvas width divided by the zoom
 * factor, to fill the circle. An outline ring and a crosshair are drawn over the image without the
 * clip.
 */
package com.lanvovia.scanner.ui.crop.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Live zoom loupe shown above the user's finger while they drag a crop
 * point. Draws a circularly-clipped, magnified sample of [sourceBitmap]
 * centered on ([touchXInBitmap], [touchYInBitmap]) -- coordinates are
 * expressed in the bitmap's own pixel space, not screen pixels.
 *
 * The loupe container positions its center _above_
 * ([screenTouchOffset] - [offsetAboveFingerDp]) so the finger never
 * covers the region being magnified.
 */
@Composable
fun MagnifierLoupe(
    sourceBitmap: Bitmap,
    touchXInBitmap: Float,
    touchYInBitmap: Float,
    screenTouchOffset: Offset,
    modifier: Modifier = Modifier,
    zoomFactor: Float = 2.5f,
    loupeRadiusDp: Float = 60f,
) {
    // Keyed on the bitmap instance, so the conversion reruns only when a different bitmap is
    // passed.
    val imageBitmap = remember(sourceBitmap) { sourceBitmap.asImageBitmap() }
    val diameterDp = (loupeRadiusDp * 2).dp
    val offsetAboveFingerDp = 90.dp

    Canvas(
        modifier = modifier
            .offset {
                // Subtracting the radius turns the touch point into the top-left corner that
                // centers the canvas on it. The extra offset then lifts the canvas above the
                // finger.
                val radiusPx = loupeRadiusDp.dp.toPx()
                val offsetAbovePx = offsetAboveFingerDp.toPx()
                IntOffset(
                    x = (screenTouchOffset.x - radiusPx).roundToInt(),
                    y = (screenTouchOffset.y - radiusPx - offsetAbovePx).roundToInt(),
                )
            }
            .size(diameterDp),
    ) {
        // The canvas is square because of `size(diameterDp)`, so the width serves for both axes.
        val center = Offset(size.width / 2f, size.width / 2f)
        val radius = size.width / 2f

        // With a 60dp radius at density 2, the canvas is 240px wide, so 240 / 2.5 = 96 bitmap
        // pixels are sampled across.
        val sourceDiameter = size.width / zoomFactor
        // Near an edge the window is clamped inside the bitmap, so the crosshair stops marking the
        // exact touch point. `max(0f, …)` keeps the range from inverting when the bitmap is
        // smaller than the window.
        val sourceLeft = (touchXInBitmap - sourceDiameter / 2f)
            .coerceIn(0f, max(0f, imageBitmap.width - sourceDiameter))
        val sourceTop = (touchYInBitmap - sourceDiameter / 2f)
            .coerceIn(0f, max(0f, imageBitmap.height - sourceDiameter))
        // If the bitmap is narrower than the window, the shorter region is still stretched to the
        // full canvas, which raises the effective zoom.
        val srcWidth = min(sourceDiameter, imageBitmap.width.toFloat() - sourceLeft)
        val srcHeight = min(sourceDiameter, imageBitmap.height.toFloat() - sourceTop)

        val clipPath = Path().apply {
            addOval(Rect(0f, 0f, size.width, size.height))
        }
        withTransform({ clipPath(clipPath) }) {
            // Shows through wherever the image leaves the circle uncovered.
            drawCircle(color = Slate950, radius = radius, center = center)
            if (srcWidth > 0f && srcHeight > 0f) {
                drawImage(
                    image = imageBitmap,
                    srcOffset = IntOffset(sourceLeft.roundToInt(), sourceTop.roundToInt()),
                    srcSize = IntSize(srcWidth.roundToInt(), srcHeight.roundToInt()),
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                )
            }
        }

        // Inset by half the 3dp stroke so the whole ring stays inside the canvas bounds.
        drawCircle(
            color = Teal400,
            radius = radius - 1.5.dp.toPx(),
            center = center,
            style = Stroke(width = 3.dp.toPx()),
        )

        val crosshairArm = 14.dp.toPx()
        drawLine(
            color = Teal400,
            start = Offset(center.x - crosshairArm, center.y),
            end = Offset(center.x + crosshairArm, center.y),
            strokeWidth = 1.5.dp.toPx(),
        )
        drawLine(
            color = Teal400,
            start = Offset(center.x, center.y - crosshairArm),
            end = Offset(center.x, center.y + crosshairArm),
            strokeWidth = 1.5.dp.toPx(),
        )
        drawCircle(color = Color.White, radius = 2.dp.toPx(), center = center)
    }
}
