// Stand-in for CameraX's Camera2Interop (androidx.camera:camera-camera2): the stand-in camera has no
// Camera2 session, so a session capture callback is accepted and never called.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession

class Camera2Interop private constructor() {
    class Extender<T>(private val builder: T) {
        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback) = this
    }
}
