/*
 * Tap handler for the camera preview: it stores the tap position and time in Compose state, then
 * asks the camera to focus and meter at that point.
 */
package com.lanvovia.scanner.ui.camera

import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.TimeUnit

/** On tap: trigger tap-to-focus. */
internal class FocusTapListener(
    private val previewViewRef: MutableState<PreviewView?>,
    private val cameraControl: MutableState<CameraControl?>,
    private val focusTapOffset: MutableState<Offset?>,
    private val focusTapTrigger: MutableState<Long>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // If the preview or the camera control is not set yet, the tap does nothing and the tap
        // state stays unchanged.
        val preview = previewViewRef.value ?: return
        val camera = cameraControl.value ?: return
        focusTapOffset.value = offset
        // A new timestamp changes the state even when the same spot is tapped twice.
        focusTapTrigger.value = System.currentTimeMillis()
        val point = preview.meteringPointFactory.createPoint(offset.x, offset.y)
        // Both autofocus and exposure use the point, and the camera cancels the action after three
        // seconds.
        val action = FocusMeteringAction.Builder(
            point, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
        ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
        camera.startFocusAndMetering(action)
    }
}
