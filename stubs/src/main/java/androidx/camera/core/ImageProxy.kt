// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core): one YUV_420_888 frame made from a
// picture (full-size Y plane, U and V planes subsampled by two), upright (rotation 0).
package androidx.camera.core

import android.graphics.Bitmap
import java.nio.ByteBuffer

class ImageProxy private constructor(
    private val bitmap: Bitmap,
    private val y: ByteArray,
    private val u: ByteArray,
    private val v: ByteArray
) : AutoCloseable {
    class ImageInfo(val rotationDegrees: Int)
    class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    val width get() = bitmap.width
    val height get() = bitmap.height
    val imageInfo = ImageInfo(0)
    val planes: Array<PlaneProxy>
        get() = arrayOf(
            PlaneProxy(ByteBuffer.wrap(y), width, 1),
            PlaneProxy(ByteBuffer.wrap(u), (width + 1) / 2, 1),
            PlaneProxy(ByteBuffer.wrap(v), (width + 1) / 2, 1)
        )

    @Volatile var isClosed = false
        private set

    fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)

    override fun close() {
        isClosed = true
    }

    /** A new, open frame with the same pixels. */
    internal fun reopen() = ImageProxy(bitmap, y, u, v)

    companion object {
        /** BT.601 conversion; each chroma sample is the pixel at the top-left of its 2x2 block. */
        internal fun fromBitmap(bitmap: Bitmap): ImageProxy {
            val w = bitmap.width
            val h = bitmap.height
            val cw = (w + 1) / 2
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val y = ByteArray(w * h)
            val u = ByteArray(cw * ((h + 1) / 2))
            val v = ByteArray(u.size)
            for (row in 0 until h) for (col in 0 until w) {
                val c = pixels[row * w + col]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                y[row * w + col] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = (row / 2) * cw + col / 2
                    u[i] = ((-169 * r - 331 * g + 500 * b) / 1000 + 128).coerceIn(0, 255).toByte()
                    v[i] = ((500 * r - 419 * g - 81 * b) / 1000 + 128).coerceIn(0, 255).toByte()
                }
            }
            return ImageProxy(bitmap, y, u, v)
        }
    }
}
