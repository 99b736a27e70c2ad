// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which needs Play services and
// native code that this JVM lacks. It only carries the bitmap to the stand-in recognizers in stubs/.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
