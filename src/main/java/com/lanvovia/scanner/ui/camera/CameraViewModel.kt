/*
 * Runs a document-scanning camera screen through one CameraUiState flow that the UI observes. Each
 * analysis frame goes either to the barcode scanner (QR mode) or to the document detector, and the
 * result becomes the quad overlay, the prompt text and the auto-capture signal. A capture starts
 * in capturePhoto, which checks for re-entry and cooldown and saves a raw JPEG to the cache.
 * processCapturedImage then orients, warps, enhances and stores the page on the IO dispatcher
 * before updating state on Main; gallery import follows the same path with a separate detector.
 * Three pieces of state tie these together: the isCapturing flag stops frame analysis,
 * lastCaptureTimestamp and the stabilizer cooldown space out captures, and the session id is
 * created on the first saved page.
 */
package com.lanvovia.scanner.ui.camera

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.engine.vision.BatchPageGate
import com.lanvovia.scanner.engine.vision.DocumentDetector
import com.lanvovia.scanner.engine.vision.HomographyWarp
import com.lanvovia.scanner.engine.vision.ImageEnhancementPipeline
import com.lanvovia.scanner.engine.vision.StabilizerState
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As an AndroidViewModel it takes its context from getApplication for files, system services and
 * the repository, so it holds no Activity reference.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ScanMatrixCamera"

        /**
         * Minimum gap in ms between captures that are not manual overrides. Example: a capture at
         * t=4000 makes an auto request at t=5000 fail (1000 < 1500), and one at t=5500 passes.
         * processCapturedImage also refreshes the timestamp after saving, so in fast batch the gap
         * counts from the save.
         */
        private const val AUTO_CAPTURE_COOLDOWN_MS = 1500L
    }

    /**
     * One detector serves both analysis entry points. Capture and resume start its stabilizer
     * cooldown, and pause and mode changes reset it, so lock progress does not carry across those
     * events.
     */
    private val detector = DocumentDetector()
    private val barcodeScanner = com.lanvovia.scanner.engine.vision.BarcodeScanner()
    /**
     * Only the starting value of the auto-capture flag comes from enabled; the toggles below
     * change the UI state alone. delayMs is read again on every YUV frame.
     */
    private val autoCapturePreference = (application as ScannerApplication).autoCapturePreference
    /**
     * Handed to the detector only while fast batch is on. capturePhoto records the page it
     * currently observes, which keeps a page already taken from being added again.
     */
    private val batchGate = BatchPageGate()
    @Volatile private var focusReady = true
    /** The latest upright frame seen in QR mode, for the shutter's manual scan. */
    @Volatile private var latestQrFrame: Bitmap? = null
    /**
     * The first state takes its auto-capture flag from the stored preference; every later change
     * goes through copy on this same flow.
     */
    private val _uiState = MutableStateFlow(CameraUiState(isAutoCaptureEnabled = autoCapturePreference.enabled.value))
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()

    // FPS instrumentation
    private var fpsFrameCount = 0
    /**
     * A value of 0 means no FPS window has started; the first frame in updateStateFromDetection
     * sets it to that frame's time.
     */
    private var fpsWindowStartMs = 0L
    /**
     * Starts at SEARCHING, so the first logged transition is the first frame whose state differs
     * from SEARCHING.
     */
    private var lastLoggedState: StabilizerState = StabilizerState.SEARCHING

    private val repository = DocumentRepository(DocumentDatabase.getDatabase(application).documentDao(), application)

    /**
     * Starting at 0 lets the first capture pass the cooldown check, since now minus 0 is far above
     * 1500.
     */
    private var lastCaptureTimestamp = 0L

    /**
     * A null or unknown mode name falls back to DOCUMENT, because valueOf throws for names that
     * are not in the enum. A positive id restores that session's mode, page count and last
     * processed image, so new pages continue its indices. If no session is found, the count is 0
     * and the requested mode is used, but the id is kept.
     */
    fun initializeSession(modeName: String?, existingSessionId: Long) {
        val mode = try {
            CaptureMode.valueOf(modeName ?: "DOCUMENT")
        } catch (e: Exception) {
            CaptureMode.DOCUMENT
        }

        viewModelScope.launch {
            if (existingSessionId > 0) {
                val fullSession = repository.getSessionWithPages(existingSessionId)
                _uiState.value = _uiState.value.copy(
                    activeSessionId = existingSessionId,
                    currentMode = fullSession?.captureMode ?: mode,
                    sessionPageCount = fullSession?.pageCount ?: 0,
                    latestCapturedPath = fullSession?.pages?.lastOrNull()?.processedImagePath,
                    detectedQuad = Quadrilateral.guideForMode(fullSession?.captureMode ?: mode),
                    isQuadStable = false,
                    stableProgress = 0f,
                    isCapturing = false
                )
            } else {
                // Sets activeSessionId to -1, which leaves session creation to the first saved
                // page in processCapturedImage or importGalleryImage; the checks there treat any
                // id of 0 or less as none.
                _uiState.value = _uiState.value.copy(
                    currentMode = mode,
                    sessionPageCount = 0,
                    latestCapturedPath = null,
                    activeSessionId = -1L,
                    detectedQuad = Quadrilateral.guideForMode(mode),
                    isQuadStable = false,
                    stableProgress = 0f,
                    isCapturing = false
                )
            }
        }
    }

    /**
     * Resets the detector so lock progress made against the previous mode's guide does not count
     * toward the new one. Clearing scannedBarcode lets QR analysis scan again.
     */
    fun setCaptureMode(mode: CaptureMode) {
        detector.reset()
        _uiState.value = _uiState.value.copy(
            currentMode = mode,
            detectedQuad = Quadrilateral.guideForMode(mode),
            statusPrompt = when (mode) {
                CaptureMode.ID_CARD -> "Align ID Card inside frame"
                CaptureMode.BUSINESS_CARD -> "Align Business Card"
                CaptureMode.WHITEBOARD -> "Align Whiteboard surface"
                CaptureMode.BOOK -> "Position book across center"
                CaptureMode.QR_CODE -> "Point camera at QR code or barcode"
                CaptureMode.DOCUMENT -> "Align document within frame"
            },
            scannedBarcode = null
        )
    }

    /**
     * Clearing the barcode reopens QR scanning, since both analysis entry points return early
     * while a barcode is set.
     */
    fun dismissScannedBarcode() {
        _uiState.value = _uiState.value.copy(scannedBarcode = null, statusPrompt = "Point camera at QR code or barcode")
    }

    /**
     * The shutter's manual scan: reads the latest upright QR frame with the barcode scanner. A code
     * it finds is shown, with the vibration, as a frame's detection is; none leaves the screen as it
     * was.
     */
    fun triggerManualQrScanFallback() {
        // Returns without action until at least one QR-mode frame has been seen; the frame is
        // captured here, so later frames do not change what is scanned.
        val frame = latestQrFrame ?: return
        viewModelScope.launch {
            barcodeScanner.scanBitmapSuspend(frame)?.let(::showBarcode)
        }
    }

    /**
     * Shows a found code and vibrates. The result is checked again here so that only the first
     * barcode is kept and the vibration fires once, even if several frames were handed to the
     * scanner before a result arrived.
     */
    private fun showBarcode(result: com.lanvovia.scanner.engine.vision.ScannedBarcodeResult) {
        if (_uiState.value.scannedBarcode == null) {
            triggerVibration()
            _uiState.value = _uiState.value.copy(
                scannedBarcode = result,
                statusPrompt = "${result.formatLabel} detected!"
            )
        }
    }

    /**
     * Changes only this screen's state; the stored autoCapturePreference is left as it was.
     */
    fun toggleAutoCapture() {
        _uiState.value = _uiState.value.copy(isAutoCaptureEnabled = !_uiState.value.isAutoCaptureEnabled)
    }

    /**
     * Auto-capture is set to the new batch value in both directions, so turning batch off also
     * turns auto-capture off, whatever it was before.
     */
    fun toggleFastBatchScan() {
        val nextState = !_uiState.value.isFastBatchScan
        _uiState.value = _uiState.value.copy(
            isFastBatchScan = nextState,
            isAutoCaptureEnabled = nextState, // Auto-capture follows fast batch mode
            statusPrompt = if (nextState) "⚡ Fast Batch active — flip pages to auto-add" else "Align document within frame"
        )
    }

    /**
     * Only flips the flag; the UI observing uiState applies it to the camera.
     */
    fun toggleTorch() {
        _uiState.value = _uiState.value.copy(isTorchOn = !_uiState.value.isTorchOn)
    }

    /**
     * Acts only while a capture is marked in progress. This happens after a non-batch capture,
     * which leaves isCapturing true while the crop screen is open. Clearing it lets analysis
     * resume, and the cooldown keeps the page still in view from locking at once.
     */
    fun onResumeCamera() {
        val state = _uiState.value
        if (state.isCapturing) {
            detector.stabilizer.startCooldown()
            _uiState.value = state.copy(
                isCapturing = false,
                shouldTriggerAutoCapture = false,
                isQuadStable = false,
                stableProgress = 0f,
                stabilizerState = StabilizerState.SEARCHING,
                statusPrompt = "Searching for document…"
            )
        }
    }

    /** Drops a lock in progress, so a page held before the pause is not captured on return. */
    fun onPauseCamera() {
        // A full reset rather than a cooldown, so the stabilizer starts searching from nothing
        // when frames return.
        detector.reset()
        _uiState.value = _uiState.value.copy(isQuadStable = false, stableProgress = 0f, shouldTriggerAutoCapture = false)
    }

    /** Auto-capture waits while autofocus is still scanning. */
    fun onCaptureResult(result: TotalCaptureResult) {
        // A missing AF state (null) differs from both scan states, so it counts as ready.
        val af = result.get(CaptureResult.CONTROL_AF_STATE)
        focusReady = af != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && af != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
    }

    /** Opens the Editor on this screen's document once it has one. */
    fun openSessionEditor(onNavigateToEditor: (Long) -> Unit) {
        // The id stays -1 until the first page is saved, so the callback is not invoked before
        // then.
        val sessionId = _uiState.value.activeSessionId
        if (sessionId > 0L) onNavigateToEditor(sessionId)
    }

    /**
     * Entry point for ImageProxy frames. While a capture runs, every frame is ignored. In QR mode
     * the frame is turned upright and handed to the barcode scanner, whose result arrives through
     * showBarcode. Otherwise the raw YUV planes go to the detector, which builds the state update
     * and may fire onAutoCapture.
     */
    fun onImageProxyAnalyzed(imageProxy: ImageProxy, onAutoCapture: () -> Unit) {
        val currentState = _uiState.value
        if (currentState.isCapturing) return

        if (currentState.currentMode == CaptureMode.QR_CODE) {
            // Stops scanning once a code is on screen, until dismissScannedBarcode or
            // setCaptureMode clears it.
            if (currentState.scannedBarcode != null) return
            
            val rotation = imageProxy.imageInfo.rotationDegrees
            // toBitmap keeps the buffer's orientation, so the frame is rotated by rotationDegrees
            // to make it upright. Example: a 640x480 frame with rotation 90 becomes 480x640.
            var bitmap = imageProxy.toBitmap()
            if (rotation != 0) {
                val matrix = android.graphics.Matrix().apply {
                    postRotate(rotation.toFloat())
                }
                bitmap = android.graphics.Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
            }
            // Replaced on every QR frame, so the manual fallback always scans the newest upright
            // frame.
            latestQrFrame = bitmap
            
            barcodeScanner.scanBitmap(bitmap, ::showBarcode)
            return
        }

        // Read Y plane buffer directly from ImageProxy — zero toBitmap() allocation.
        val planes = imageProxy.planes
        // A frame without a Y plane is dropped. The U and V planes are optional, and their strides
        // are passed as 0 when they are missing.
        val yPlane = planes.getOrNull(0) ?: return
        val uPlane = planes.getOrNull(1)
        val vPlane = planes.getOrNull(2)
        // The gate is passed only in fast batch. The rotation is passed so the detector reports
        // upright dimensions and quad. focusReady holds back auto-capture while autofocus scans.
        val result = detector.analyzeYuvFrame(
            yBuffer = yPlane.buffer,
            srcWidth = imageProxy.width,
            srcHeight = imageProxy.height,
            rowStride = yPlane.rowStride,
            pixelStride = yPlane.pixelStride,
            rotationDegrees = imageProxy.imageInfo.rotationDegrees,
            mode = currentState.currentMode,
            isAutoCaptureEnabled = currentState.isAutoCaptureEnabled,
            uBuffer = uPlane?.buffer,
            vBuffer = vPlane?.buffer,
            uvRowStride = uPlane?.rowStride ?: 0,
            uvPixelStride = uPlane?.pixelStride ?: 0,
            batchGate = if (currentState.isFastBatchScan) batchGate else null,
            captureDelayMs = autoCapturePreference.delayMs.value.toLong(),
            focusReady = focusReady
        )
        // State is updated before the callback, so a capture it starts reads this frame's quad
        // from detectedQuad.
        updateStateFromDetection(result, imageProxy.imageInfo.rotationDegrees)
        if (result.shouldTriggerCapture) onAutoCapture()
    }

    /**
     * Bitmap-based analysis entry point.
     */
    fun onFrameAnalyzed(bitmap: Bitmap) {
        // Bitmap path: the frame is scanned as given, with no rotation, batch gate, focus check or
        // capture delay. shouldTriggerAutoCapture reaches the state, but no callback is fired
        // here.
        if (_uiState.value.isCapturing) return

        if (_uiState.value.currentMode == CaptureMode.QR_CODE) {
            if (_uiState.value.scannedBarcode != null) return
            latestQrFrame = bitmap
            barcodeScanner.scanBitmap(bitmap, ::showBarcode)
            return
        }

        val result = detector.analyzeFrame(
            bitmap,
            _uiState.value.currentMode,
            _uiState.value.isAutoCaptureEnabled
        )
        updateStateFromDetection(result, rotationDegrees = 0)
    }

    /**
     * Shared state-mutation path for both analysis entry points.
     * Logs FPS and state transitions, and derives the status message.
     */
    private fun updateStateFromDetection(
        result: DocumentDetector.DetectionResult,
        rotationDegrees: Int
    ) {
        // One wall-clock reading serves both the FPS window and the log line.
        val now = System.currentTimeMillis()

        // FPS instrumentation
        if (fpsWindowStartMs == 0L) fpsWindowStartMs = now
        // The frame that closes a window is counted in it. Example: 30 frames over 1012 ms give
        // 30*1000/1012 ≈ 29.6 FPS, and then the window restarts at this frame's time with a count
        // of 0.
        fpsFrameCount++
        val elapsed = now - fpsWindowStartMs
        if (elapsed >= 1000L) {
            val fps = fpsFrameCount * 1000f / elapsed
            Log.d(
                TAG,
                "ImageAnalysis FPS=%.1f upright=%dx%d rot=%d detected=%b state=%s progress=%.2f iou=%.3f drift=%.4f proc=%.1fms".format(
                    Locale.US,
                    fps,
                    result.uprightWidth,
                    result.uprightHeight,
                    rotationDegrees,
                    result.isDocumentDetected,
                    result.stabilizerState,
                    result.stableProgress,
                    result.iou,
                    result.cornerDrift,
                    result.processingMs
                )
            )
            fpsWindowStartMs = now
            fpsFrameCount = 0
        }

        // State-transition logging
        if (result.stabilizerState != lastLoggedState) {
            Log.d(
                TAG,
                "QuadStabilizer transition: $lastLoggedState -> ${result.stabilizerState} " +
                    "(detected=${result.isDocumentDetected}, iou=${result.iou}, drift=${result.cornerDrift})"
            )
            lastLoggedState = result.stabilizerState
        }

        val state = _uiState.value
        val status = when (result.stabilizerState) {
            // toInt truncates the percentage. Example: a progress of 0.734 shows "Hold steady…
            // 73%".
            StabilizerState.LOCKING -> "Hold steady… ${(result.stableProgress * 100).toInt()}%"
            StabilizerState.CAPTURING -> {
                // The same locked state reads differently depending on whether auto-capture will
                // fire or the user must tap.
                if (state.isAutoCaptureEnabled) "Capturing document…" else "Locked — tap shutter"
            }
            StabilizerState.SEARCHING -> {
                when {
                    // A detected document overrides the per-mode prompts; with no detection, BOOK
                    // and DOCUMENT fall to the generic searching text.
                    result.isDocumentDetected -> "Document detected — hold steady"
                    else -> when (state.currentMode) {
                        CaptureMode.ID_CARD -> "Align ID Card inside frame"
                        CaptureMode.BUSINESS_CARD -> "Align Business Card"
                        CaptureMode.WHITEBOARD -> "Align Whiteboard"
                        CaptureMode.QR_CODE -> "Point camera at QR code or barcode"
                        else -> "Searching for document…"
                    }
                }
            }
        }

        // isCapturing is not touched here, so a capture flag set by capturePhoto survives frame
        // updates.
        _uiState.value = _uiState.value.copy(
            detectedQuad = result.quad,
            isDocumentDetected = result.isDocumentDetected,
            stabilizerState = result.stabilizerState,
            isQuadStable = result.isStable,
            stableProgress = result.stableProgress,
            shouldTriggerAutoCapture = result.shouldTriggerCapture,
            analysisFrameWidth = result.uprightWidth,
            analysisFrameHeight = result.uprightHeight,
            statusPrompt = status
        )
    }

    /**
     * Starts a capture when no capture is running and, unless isManualOverride is set, the
     * cooldown since the last capture has passed. It snapshots the normalized quad and mode, marks
     * the state as capturing, vibrates and saves the full-resolution photo to a timestamped cache
     * file. Processing continues in processCapturedImage once the file is saved.
     */
    fun capturePhoto(
        imageCapture: ImageCapture,
        onNavigateToCrop: (Long, Long) -> Unit,
        isManualOverride: Boolean = false
    ) {
        val now = System.currentTimeMillis()

        // Re-entry and cooldown guards — bail immediately without touching isCapturing
        if (_uiState.value.isCapturing) return
        // A manual override skips only the cooldown; it is still refused while a capture is in
        // progress.
        if (!isManualOverride && (now - lastCaptureTimestamp < AUTO_CAPTURE_COOLDOWN_MS)) return

        // All guards passed — commit to capture
        lastCaptureTimestamp = now
        // In fast batch, the page now in view is the one the gate keeps from being added again.
        if (_uiState.value.isFastBatchScan) batchGate.currentObservation()?.let(batchGate::recordCapture)

        // A normalized quad taken now, so detection updates during the capture do not change the
        // crop. The mode's guide is used when nothing was detected.
        val currentQuad = _uiState.value.detectedQuad ?: Quadrilateral.guideForMode(_uiState.value.currentMode)
        val mode = _uiState.value.currentMode
        // The cooldown starts at the shutter, so the stabilizer does not lock on the same page
        // while the photo is saving.
        detector.stabilizer.startCooldown(now)

        Log.d(TAG, "takePicture triggered (manualOverride=$isManualOverride, quad=$currentQuad)")

        _uiState.value = _uiState.value.copy(
            stabilizerState = StabilizerState.CAPTURING,
            stableProgress = 1.0f,
            shouldTriggerAutoCapture = false,
            isCapturing = true,
            statusPrompt = "Capturing…"
        )

        triggerVibration()

        val context = getApplication<Application>()
        // Raw captures go to the cache directory under a millisecond-stamped name; the processed
        // page is written later to filesDir.
        val tempDir = File(context.cacheDir, "scans/temp")
        tempDir.mkdirs()
        val tempFile = File(tempDir, "RAW_${System.currentTimeMillis()}.jpg")

        val outputOptions = ImageCapture.OutputFileOptions.Builder(tempFile).build()

        // The callbacks run on the main executor, so their state writes happen on the main thread.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    processCapturedImage(tempFile, currentQuad, mode, onNavigateToCrop)
                }

                // lastCaptureTimestamp is left at the failed attempt's time, so the next auto
                // capture still waits out the cooldown.
                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "ImageCapture failed", exception)
                    // Clean up temp file on failure
                    if (tempFile.exists()) tempFile.delete()
                    _uiState.value = _uiState.value.copy(
                        isCapturing = false,
                        shouldTriggerAutoCapture = false,
                        stabilizerState = StabilizerState.SEARCHING,
                        stableProgress = 0f,
                        statusPrompt = "Capture failed"
                    )
                }
            }
        )
    }

    /**
     * On the IO dispatcher: decodes the raw file, bakes in its EXIF orientation, maps the
     * normalized quad to pixels, warps and filters, and writes the page JPEG. It then creates the
     * session if none exists and adds the page. Each failure branch deletes its files and returns
     * the UI to searching on Main.
     */
    private fun processCapturedImage(
        rawFile: File,
        normQuad: Quadrilateral,
        captureMode: CaptureMode,
        onNavigateToCrop: (Long, Long) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Declared outside the try so the catch block can delete a partly written page.
            var processedFile: File? = null
            try {
                val context = getApplication<Application>()
                val rawPath = rawFile.absolutePath

                val rawBitmap = BitmapFactory.decodeFile(rawPath)
                if (rawBitmap == null) {
                    rawFile.delete()
                    withContext(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            isCapturing = false,
                            stabilizerState = StabilizerState.SEARCHING,
                            stableProgress = 0f,
                            statusPrompt = "Capture failed — please try again"
                        )
                    }
                    return@launch
                }

                // Correct EXIF orientation in-place on the already-decoded bitmap, write back to same file
                val oriented = applyExifOrientation(rawBitmap) { ExifInterface(rawPath) }
                // applyExifOrientation returns the same instance when no transform applies, so the
                // identity check detects a rotation. Bitmap.compress writes no EXIF orientation,
                // so the rewritten raw file reads upright.
                if (oriented !== rawBitmap) {
                    // EXIF was non-identity — overwrite the raw file with the oriented bitmap
                    FileOutputStream(rawFile).use { out ->
                        oriented.compress(Bitmap.CompressFormat.JPEG, 95, out)
                    }
                }

                // Scale normalized quad → oriented bitmap pixel space for warping
                val pixelQuad = normQuad.scaled(oriented.width.toFloat(), oriented.height.toFloat())

                // WHITEBOARD mode gets the whiteboard filter; every other mode gets MAGIC_COLOR.
                val filter = if (captureMode == CaptureMode.WHITEBOARD) ColorFilterType.WHITEBOARD else ColorFilterType.MAGIC_COLOR
                val warped = HomographyWarp.warpQuadrilateral(oriented, pixelQuad)
                val enhanced = ImageEnhancementPipeline.applyFilter(warped, filter)

                val processedDir = File(context.filesDir, "scans/documents")
                processedDir.mkdirs()
                processedFile = File(processedDir, "PAGE_${System.currentTimeMillis()}.jpg")

                FileOutputStream(processedFile).use { out ->
                    enhanced.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                // A missing or empty output file counts as a failed save, and both files are
                // removed.
                if (!processedFile.exists() || processedFile.length() <= 0L) {
                    rawFile.delete()
                    processedFile.delete()
                    withContext(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            isCapturing = false,
                            stabilizerState = StabilizerState.SEARCHING,
                            stableProgress = 0f,
                            statusPrompt = "Failed to save scan"
                        )
                    }
                    return@launch
                }

                var activeSessionId = _uiState.value.activeSessionId
                // The session is created only here, on the first saved page, and named from the
                // local time (for example "Scan_" plus "yyyy-MM-dd_HHmmss"); the state below keeps
                // its id for later pages.
                if (activeSessionId <= 0L) {
                    val defaultName = "Scan_${SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date())}"
                    activeSessionId = repository.createSession(defaultName, captureMode)
                }

                // The current count is the next index. Example: with 2 pages saved, the new page
                // gets index 2 and the count becomes 3.
                val pageIndex = _uiState.value.sessionPageCount
                // rotationDegrees is 0 because orientation was already baked into the pixels, and
                // cropQuad is stored in pixel coordinates of the oriented image.
                val page = DocumentPage(
                    sessionId = activeSessionId,
                    pageIndex = pageIndex,
                    rawImagePath = rawPath,
                    processedImagePath = processedFile.absolutePath,
                    cropQuad = pixelQuad,
                    rotationDegrees = 0,
                    filterType = filter,
                    pageFormat = PageFormat.ORIGINAL
                )

                val pageId = repository.addPage(activeSessionId, page)
                val processedPath = processedFile.absolutePath

                withContext(Dispatchers.Main) {
                    val newCount = pageIndex + 1
                    // Cooldown and timestamp restart after the save, so processing time does not
                    // count toward the 1.5 s gap before the next page.
                    detector.stabilizer.startCooldown(System.currentTimeMillis())
                    lastCaptureTimestamp = System.currentTimeMillis()
                    
                    // In fast batch, isCapturing is cleared at once so analysis resumes for the
                    // next page and a notification message is set. Otherwise isCapturing stays
                    // true while the crop screen opens, and onResumeCamera clears it on return.
                    if (_uiState.value.isFastBatchScan) {
                        _uiState.value = _uiState.value.copy(
                            isCapturing = false,
                            isQuadStable = false,
                            stableProgress = 0f,
                            shouldTriggerAutoCapture = false,
                            stabilizerState = StabilizerState.SEARCHING,
                            statusPrompt = "✓ Page $newCount added! Next page in 1.5s…",
                            sessionPageCount = newCount,
                            latestCapturedPath = processedPath,
                            activeSessionId = activeSessionId,
                            lastCapturedPageId = pageId,
                            batchNotificationMessage = "Page $newCount Added"
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isCapturing = true,
                            isQuadStable = false,
                            stableProgress = 0f,
                            shouldTriggerAutoCapture = false,
                            stabilizerState = StabilizerState.SEARCHING,
                            sessionPageCount = newCount,
                            latestCapturedPath = processedPath,
                            activeSessionId = activeSessionId,
                            lastCapturedPageId = pageId
                        )
                        onNavigateToCrop(pageId, activeSessionId)
                    }
                }
            } catch (e: Exception) {
                // Any exception lands here: both files are removed if they exist, and the screen
                // returns to searching.
                Log.e(TAG, "Error processing captured image", e)
                // Clean up raw and processed files on error
                if (rawFile.exists()) rawFile.delete()
                if (processedFile?.exists() == true) processedFile.delete()
                withContext(Dispatchers.Main) {
                    _uiState.value = _uiState.value.copy(
                        isCapturing = false,
                        shouldTriggerAutoCapture = false,
                        stabilizerState = StabilizerState.SEARCHING,
                        stableProgress = 0f,
                        statusPrompt = "Capture failed — please try again"
                    )
                }
            }
        }
    }

    /**
     * Applies the EXIF orientation read through readExif, which lets callers use a file path or a
     * content stream. Rotations of 90, 180 and 270 and the two flips produce a new bitmap; any
     * other value, NORMAL included, returns the input itself. Example: ROTATE_90 on a 4000x3000
     * bitmap gives 3000x4000. A failure while reading or transforming logs a warning and returns
     * the input unchanged.
     */
    private fun applyExifOrientation(bitmap: Bitmap, readExif: () -> ExifInterface): Bitmap = try {
        val exif = readExif()
        when (
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> android.graphics.Matrix().apply { postRotate(90f) }
            ExifInterface.ORIENTATION_ROTATE_180 -> android.graphics.Matrix().apply { postRotate(180f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> android.graphics.Matrix().apply { postRotate(270f) }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> android.graphics.Matrix().apply { postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> android.graphics.Matrix().apply { postScale(1f, -1f) }
            else -> null
        }?.let { matrix ->
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } ?: bitmap
    } catch (e: Exception) {
        Log.w(TAG, "Failed to read EXIF orientation", e)
        bitmap
    }

    /**
     * Imports a picked image. A stream that cannot be opened or decoded ends the job with no state
     * change. Otherwise the image is oriented, saved as the raw file in the cache, cropped to a
     * detected quad or the full image, filtered with MAGIC_COLOR and stored as a page. The editor
     * then opens on the session. Errors are only logged, and the files are cleaned up.
     */
    fun importGalleryImage(uri: Uri, onNavigateToEditor: (Long) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            var tempFile: File? = null
            var processedFile: File? = null
            try {
                val context = getApplication<Application>()
                val inputStream = context.contentResolver.openInputStream(uri) ?: return@launch
                val decoded = inputStream.use { stream ->
                    BitmapFactory.decodeStream(stream)
                } ?: return@launch
                // The same EXIF orientation correction as a capture.
                val bitmap = applyExifOrientation(decoded) {
                    // A second stream is opened because the first was consumed by the decode and
                    // closed by use. If it is null, !! throws inside applyExifOrientation's try,
                    // and the decoded bitmap is used as it is.
                    context.contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
                }

                val tempDir = File(context.cacheDir, "scans/temp")
                tempDir.mkdirs()
                tempFile = File(tempDir, "IMPORTED_${System.currentTimeMillis()}.jpg")

                FileOutputStream(tempFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }

                // A fresh detector for this one image, so the live camera detector's stabilizer
                // state is not disturbed.
                val detector = DocumentDetector()
                val result = detector.analyzeFrame(bitmap, _uiState.value.currentMode)

                // Fall back to the full image bounds when no document is detected.
                val pixelQuad = if (result.isDocumentDetected) {
                    // The detector's quad is normalized, so it is scaled to the bitmap's pixel
                    // size; without a detection, the whole image bounds are used.
                    result.quad.scaled(bitmap.width.toFloat(), bitmap.height.toFloat())
                } else {
                    Quadrilateral.defaultFromBounds(bitmap.width.toFloat(), bitmap.height.toFloat())
                }

                val warped = HomographyWarp.warpQuadrilateral(bitmap, pixelQuad)
                val enhanced = ImageEnhancementPipeline.applyFilter(warped, ColorFilterType.MAGIC_COLOR)

                val processedDir = File(context.filesDir, "scans/documents")
                processedDir.mkdirs()
                processedFile = File(processedDir, "PAGE_${System.currentTimeMillis()}.jpg")

                FileOutputStream(processedFile).use { out ->
                    enhanced.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                // A failed page write removes both files and returns quietly, with no status
                // shown.
                if (!processedFile.exists() || processedFile.length() <= 0L) {
                    tempFile.delete()
                    processedFile.delete()
                    return@launch
                }

                // Same lazy session creation as a capture, with an "Imported_" name prefix.
                var activeSessionId = _uiState.value.activeSessionId
                if (activeSessionId <= 0L) {
                    val defaultName = "Imported_${SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date())}"
                    activeSessionId = repository.createSession(defaultName, _uiState.value.currentMode)
                }

                val pageIndex = _uiState.value.sessionPageCount
                val page = DocumentPage(
                    sessionId = activeSessionId,
                    pageIndex = pageIndex,
                    rawImagePath = tempFile.absolutePath,
                    processedImagePath = processedFile.absolutePath,
                    cropQuad = pixelQuad,
                    rotationDegrees = 0,
                    filterType = ColorFilterType.MAGIC_COLOR,
                    pageFormat = PageFormat.ORIGINAL
                )

                // The returned page id is not stored, so lastCapturedPageId keeps its previous
                // value after an import.
                repository.addPage(activeSessionId, page)
                val processedPath = processedFile.absolutePath

                // isCapturing is untouched, since an import never sets it.
                withContext(Dispatchers.Main) {
                    _uiState.value = _uiState.value.copy(
                        sessionPageCount = pageIndex + 1,
                        latestCapturedPath = processedPath,
                        activeSessionId = activeSessionId
                    )
                    onNavigateToEditor(activeSessionId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Gallery import failed", e)
                // Clean up on error
                if (tempFile?.exists() == true) tempFile.delete()
                if (processedFile?.exists() == true) processedFile.delete()
            }
        }
    }

    /**
     * A 50 ms one-shot vibration. It uses VibratorManager on API 31+ and the Vibrator service
     * below that, and VibrationEffect on API 26+ with the plain duration call below that. Any
     * exception, for example from a missing vibrate permission, is swallowed, so the calling
     * capture or barcode path continues.
     */
    private fun triggerVibration() {
        val context = getApplication<Application>()
        try {
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
        } catch (e: Exception) {
            // Vibration is optional; ignore failures
        }
    }
}
