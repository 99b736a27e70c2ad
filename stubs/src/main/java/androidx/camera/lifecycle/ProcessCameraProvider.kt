// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle). These machines have no
// camera: the stand-in camera "sees" the picture file named by the system property
// scanner.camera.picture (read again when the file changes; with none set it sees nothing and delivers
// no frames). While a binding's lifecycle is resumed and the app holds the CAMERA permission, it shows the
// picture in the Preview and hands the ImageAnalysis analyzer a YUV_420_888 frame of it (long side at
// most 640 px) about every 60 ms, the next one only once the last is closed. ImageCapture writes the
// full picture. lastBoundCamera lets a test read the torch and focus requests.
package androidx.camera.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt

class ProcessCameraProvider private constructor(private val context: Context) {
    private val sessions = CopyOnWriteArrayList<Session>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filterIsInstance<ImageCapture>().forEach { it.picture = { currentPicture()?.first } }
        sessions += Session(owner, useCases.toList()).also { it.start() }
        return Camera(CameraControl()).also { lastBoundCamera = it }
    }

    fun unbind(vararg useCases: UseCase) {
        sessions.filter { session -> session.useCases.any { it in useCases } }.forEach {
            it.open = false
            sessions -= it
        }
        useCases.filterIsInstance<ImageCapture>().forEach { it.picture = null }
    }

    private inner class Session(private val owner: LifecycleOwner, val useCases: List<UseCase>) : Thread("stand-in camera") {
        @Volatile var open = true

        init {
            isDaemon = true
        }

        override fun run() {
            var shown: Bitmap? = null
            var last: ImageProxy? = null
            while (open && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                sleep(FRAME_INTERVAL_MS)
                if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                    context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) continue
                val (picture, frame) = currentPicture() ?: continue
                if (picture !== shown) useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onFrame(picture) }
                shown = picture
                val (executor, analyzer) = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()?.analyzer ?: continue
                if (last?.isClosed == false) continue
                val next = frame.reopen().also { last = it }
                try {
                    executor.execute { analyzer.analyze(next) }
                } catch (e: RejectedExecutionException) {
                    open = false
                }
            }
        }
    }

    companion object {
        const val PICTURE_PROPERTY = "scanner.camera.picture"
        private const val FRAME_INTERVAL_MS = 60L
        private const val ANALYSIS_MAX_SIDE = 640f
        private var seen: Triple<String, Bitmap, ImageProxy>? = null

        /** The camera bound last, whose CameraControl tells what was asked of it. */
        @Volatile var lastBoundCamera: Camera? = null
            private set

        /** The picture the camera sees and an analysis frame of it, or null. */
        @Synchronized
        private fun currentPicture(): Pair<Bitmap, ImageProxy>? {
            val file = System.getProperty(PICTURE_PROPERTY)?.let(::File)?.takeIf { it.isFile } ?: return null
            val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
            if (seen?.first != key) {
                val picture = BitmapFactory.decodeFile(file.path) ?: return null
                val scale = minOf(1f, ANALYSIS_MAX_SIDE / maxOf(picture.width, picture.height))
                val small = Bitmap.createScaledBitmap(
                    picture, (picture.width * scale).roundToInt(), (picture.height * scale).roundToInt(), true
                )
                seen = Triple(key, picture, ImageProxy.fromBitmap(small))
            }
            return seen!!.let { it.second to it.third }
        }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(ProcessCameraProvider(context.applicationContext))
                "ProcessCameraProvider"
            }
    }
}
