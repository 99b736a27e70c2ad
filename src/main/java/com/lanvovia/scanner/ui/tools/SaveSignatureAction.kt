/*
 * Renders the shared strokes to a bitmap each time it is invoked, then hands that bitmap and a
 * snapshot of the current position and scale values to the callback.
 */
package com.lanvovia.scanner.ui.tools

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.IntSize

/** Renders the signature bitmap and delivers it along with placement metadata to the caller. */
internal class SaveSignatureAction(
    private val strokes: SnapshotStateList<SignatureStroke>,
    private val onSignatureSaved: (Bitmap, SignaturePlacement) -> Unit,
    private val canvasSize: MutableState<IntSize>,
    private val posX: MutableFloatState,
    private val posY: MutableFloatState,
    private val scaleRatio: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Dimensions are floored at 400 by 200, so an unmeasured 0x0 canvas yields 400x200 and a
        // 1080x150 canvas yields 1080x200.
        val bitmap =
            renderSignatureBitmap(
                strokes,
                canvasSize.value.width.coerceAtLeast(400),
                canvasSize.value.height.coerceAtLeast(200),
            )
        // Placement values are read when invoked, not captured at construction.
        onSignatureSaved(
            bitmap,
            SignaturePlacement(
                posX.floatValue,
                posY.floatValue,
                scaleRatio.floatValue,
            ),
        )
    }
}
