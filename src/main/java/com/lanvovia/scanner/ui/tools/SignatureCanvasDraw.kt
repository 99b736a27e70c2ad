/*
 * Paints committed strokes in their stored color and width, then overlays the stroke still being
 * dragged in the active color, so finished strokes keep their own colors.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws all finished signature strokes and the in-progress stroke. */
internal class SignatureCanvasDraw(
    private val strokes: SnapshotStateList<SignatureStroke>,
    private val activeColor: Color,
    private val currentPoints: MutableState<List<Offset>>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Drawn in list order, so later strokes paint over earlier ones.
        strokes.forEach { stroke ->
            val path = buildSmoothBezierPath(stroke.points)
            canvas.drawPath(
                path = path,
                color = stroke.color,
                style =
                    Stroke(
                        width = stroke.strokeWidthPx,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
            )
        }
        // The live stroke needs at least two points, so a lone start point draws nothing until the
        // first drag move.
        if (currentPoints.value.size > 1) {
            val path = buildSmoothBezierPath(currentPoints.value)
            // 4dp converted at the canvas density is the same width the drag-end handler stores
            // for committed strokes.
            canvas.drawPath(
                path = path,
                color = activeColor,
                style =
                    Stroke(
                        width = with(canvas) { 4.dp.toPx() },
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
            )
        }
    }
}
