// Stand-in for CameraX's use cases and camera handles (androidx.camera:camera-core): these machines have
// no camera device. The stand-in camera of ProcessCameraProvider (androidx.camera.lifecycle) "sees" the
// picture file named by the system property scanner.camera.picture; Preview shows it, ImageAnalysis
// gets YUV_420_888 frames of it, ImageCapture writes it as a JPEG. CameraControl records torch and
// focus requests.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Camera(val cameraControl: CameraControl)

/** Records what is asked of the camera: the torch state and each focus-and-metering action. */
class CameraControl {
    @Volatile var isTorchOn = false
        private set
    val focusActions: MutableList<FocusMeteringAction> = CopyOnWriteArrayList()

    fun enableTorch(torch: Boolean) {
        isTorchOn = torch
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {
        focusActions += action
    }
}

/** A point in the preview, normalised to 0..1. */
class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val flags: Int, val autoCancelDurationMs: Long) {
    class Builder(private val point: MeteringPoint, private val flags: Int = FLAG_AF or FLAG_AE or FLAG_AWB) {
        private var autoCancelMs = 5000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = apply { autoCancelMs = unit.toMillis(duration) }

        fun build() = FocusMeteringAction(point, flags, autoCancelMs)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
        const val FLAG_AWB = 4
    }
}

class Preview private constructor() : UseCase() {
    /** Receives the picture the camera sees. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    @Volatile internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    /** Set while bound: the picture the camera sees now, or null. */
    @Volatile internal var picture: (() -> Bitmap?)? = null

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes the picture the camera sees as a JPEG to the output file, then calls back on [executor]. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val frame = picture?.invoke()
        val error = if (frame == null) {
            ImageCaptureException(ERROR_CAMERA_CLOSED, "The camera sees no picture", null)
        } else {
            try {
                options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                null
            } catch (e: Exception) {
                ImageCaptureException(ERROR_FILE_IO, "Cannot write ${options.file}", e)
            }
        }
        executor.execute {
            if (error == null) callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) else callback.onError(error)
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
