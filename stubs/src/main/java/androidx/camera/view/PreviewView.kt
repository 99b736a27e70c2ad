// Stand-in for CameraX's PreviewView (androidx.camera:camera-view): a FrameLayout that shows the
// picture the stand-in camera sees, cropped to fill the view.
package androidx.camera.view

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    var scaleType = ScaleType.FILL_CENTER

    private val image = ImageView(context).also {
        it.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { frame -> post { image.setImageBitmap(frame) } }

    val meteringPointFactory = MeteringPointFactory { x, y ->
        MeteringPoint(x / width.coerceAtLeast(1), y / height.coerceAtLeast(1))
    }
}
