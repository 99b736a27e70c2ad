/*
 * Runs the camera capture screen. It binds CameraX preview, still capture and frame analysis to
 * the composition's lifecycle owner, then draws over the live preview: the document outline, a
 * status prompt, toggle chips, the shutter and a sheet for scanned codes. State flows one way,
 * from the view model's uiState flow into the layout, while taps and analyzer callbacks call back
 * into view model methods. The camera objects are created asynchronously in the AndroidView
 * factory, so the capture use case, camera control and release closure are kept in remembered
 * state, and later effects and clicks pick them up once binding finishes. On leaving composition
 * the lifecycle observer is removed first, then the camera bindings are released, and only then is
 * the single-thread analysis executor shut down.
 */
package com.lanvovia.scanner.ui.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanvovia.scanner.BuildConfig
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.ui.camera.components.DocumentQuadOverlay
import com.lanvovia.scanner.ui.camera.components.ModeSelectorBar
import com.lanvovia.scanner.ui.camera.components.SessionThumbnailTray
import com.lanvovia.scanner.ui.dialogs.UpgradeProDialog
import com.lanvovia.scanner.ui.theme.BorderSubtle
import com.lanvovia.scanner.ui.theme.CardWhite
import com.lanvovia.scanner.ui.theme.Emerald500
import com.lanvovia.scanner.ui.theme.RoyalBlue500
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.SurfaceBackground
import com.lanvovia.scanner.ui.theme.Teal400
import com.lanvovia.scanner.ui.theme.Teal500
import com.lanvovia.scanner.ui.theme.TextCharcoal
import com.lanvovia.scanner.ui.theme.TextSlateMuted
import com.lanvovia.scanner.ui.theme.ConfigureSystemBars
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

/**
 * The screen is driven entirely by the view model and its uiState. mode and sessionId only feed
 * initializeSession. The navigation callbacks are never called directly here: they are handed to
 * the view model's capture, import and editor methods, and those methods decide when to invoke
 * them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    mode: String?,
    sessionId: Long,
    onNavigateToCrop: (Long, Long) -> Unit,
    onNavigateToEditor: (Long) -> Unit,
    onNavigateToLibrary: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same owner is the key of the observer effect and the owner CameraX binds to, so the
    // camera starts and stops with the lifecycle the observer reports.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each emission recomposes the screen; the overlay, chips, shutter progress ring and barcode
    // sheet all read from this one snapshot.
    val state by viewModel.uiState.collectAsState()

    // The batch chip reads isPro twice: at composition for its label, and again at click time to
    // choose between opening the dialog and toggling batch mode.
    val licenseState by LicenseManager.licenseState.collectAsState()
    // Only the batch chip sets this flag, and both dialog callbacks clear it.
    var showUpgradeProDialog by remember { mutableStateOf(false) }

    // Stays null until bindToLifecycle succeeds; the shutter click does nothing while it is null.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // The State holder itself is passed to FocusTapListener. This value is also a key of the torch
    // effect, so the effect runs again once the control first arrives.
    val cameraControlState = remember { mutableStateOf<CameraControl?>(null) }
    var cameraControl by cameraControlState
    // Filled in by the AndroidView factory; until then tap handling has no view to map coordinates
    // against.
    val previewViewState = remember { mutableStateOf<PreviewView?>(null) }
    var previewViewRef by previewViewState
    // A non-null value places the focus ring at that pixel position, and the timer effect clears
    // it again.
    val focusTapOffsetState = remember { mutableStateOf<Offset?>(null) }
    var focusTapOffset by focusTapOffsetState
    // Serves as the key of the clear-timer effect, so every new value restarts the countdown; the
    // initial 0 is filtered out by the guard below.
    val focusTapTriggerState = remember { mutableStateOf(0L) }
    var focusTapTrigger by focusTapTriggerState
    // Because the executor has a single thread, analyzer calls run one at a time off the main
    // thread. It is remembered so recomposition keeps the same executor, and only onDispose shuts
    // it down.
    val cameraExecutor: ExecutorService = remember { Executors.newSingleThreadExecutor() }

    // Holds a callback that detaches the CameraX bindings before the executor is shut down.
    var releaseCamera by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Auto-clear the focus ring after 950 ms
    LaunchedEffect(focusTapTrigger) {
        // Skips the first composition, when the trigger is still 0 and there is no ring to clear.
        if (focusTapTrigger > 0L) {
            // A key change cancels this coroutine and starts a new one, so the ring is cleared 950
            // ms after the latest trigger change. For example, taps at 0 ms and 600 ms clear it at
            // 1550 ms.
            delay(950)
            // Setting the offset to null removes the ring's Canvas and sets the fade target back
            // to 0.
            focusTapOffset = null
        }
    }

    // Pause/resume the camera with the lifecycle. On dispose, release the camera
    // bindings first, then shut down the analysis executor.
    DisposableEffect(lifecycleOwner) {
        // Only resume and pause reach the view model; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResumeCamera()
                Lifecycle.Event.ON_PAUSE  -> viewModel.onPauseCamera()
                else -> Unit
            }
        }
        // A lifecycle registry replays the events up to its current state to a new observer, so if
        // the owner is already resumed, onResumeCamera runs right after this call.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs when the lifecycle owner changes or the screen leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // This is null if binding failed or has not finished yet, and then there is nothing to
            // release. Otherwise the analyzer is cleared and the use cases are unbound while their
            // executor can still accept work.
            releaseCamera?.invoke()
            // After shutdown the executor refuses new tasks, and isShutdown becomes true, which
            // makes a provider listener that fires later return without binding.
            cameraExecutor.shutdown()
        }
    }

    // Initialize current camera session on Composition
    LaunchedEffect(mode, sessionId) {
        // Runs after the first composition and again whenever mode or sessionId changes,
        // cancelling any previous run that is still in progress.
        viewModel.initializeSession(mode, sessionId)
    }

    // Update Torch state when changed
    LaunchedEffect(state.isTorchOn, cameraControl) {
        // Also keyed on cameraControl, so a torch state chosen before binding finished is applied
        // as soon as the control exists. While the control is null the safe call does nothing.
        cameraControl?.enableTorch(state.isTorchOn)
    }

    // Photo Picker Gallery launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The picker returns null when the user backs out, and then nothing is imported.
            viewModel.importGalleryImage(uri, onNavigateToEditor)
        }
    }

    // Light system bar icons, because the screen background is dark.
    ConfigureSystemBars(darkIcons = false)

    // The Box draws its children in declaration order: preview, focus ring, document overlay, top
    // bar, bottom controls and then the barcode sheet, so each later child covers the earlier
    // ones.
    Box(modifier = modifier
        .fillMaxSize()
        .background(Slate950)
    ) {
        // Live Camera Stream & Image Analysis
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    // MATCH_PARENT in both directions makes the preview fill the AndroidView,
                    // which itself fills the Box.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // FILL_CENTER scales the stream to cover the view and crops the overflow
                    // evenly, so on screens that are not 4:3 the edges of the camera frame can
                    // fall outside the visible area.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                // Keep a reference so tap gestures can call meteringPointFactory on it
                previewViewRef = previewView

                val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                cameraProviderFuture.addListener({
                    // Skip binding once the analysis executor has been shut down.
                    if (cameraExecutor.isShutdown) return@addListener
                    // The listener runs only after the future completes, so get() returns without
                    // waiting.
                    val cameraProvider = cameraProviderFuture.get()

                    // Shared 4:3 resolution selector for preview, imageCapture and imageAnalysis.
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .build()

                    // CameraX Preview with a Camera2 interop session capture callback.
                    val previewBuilder = Preview.Builder()
                        .setResolutionSelector(resolutionSelector)
                    // The interop extender attaches a Camera2 session callback to the preview, so
                    // the metadata of each completed capture request in the session reaches the
                    // view model.
                    Camera2Interop.Extender(previewBuilder).setSessionCaptureCallback(
                        object : CameraCaptureSession.CaptureCallback() {
                            override fun onCaptureCompleted(
                                session: CameraCaptureSession,
                                request: CaptureRequest,
                                result: TotalCaptureResult
                            ) {
                                // Called once for every completed capture, which can mean once per
                                // preview frame.
                                viewModel.onCaptureResult(result)
                            }
                        }
                    )
                    val preview = previewBuilder.build().also {
                        // Links the preview output to the PreviewView's surface; without it the
                        // preview use case has nowhere to render.
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                    // CameraX ImageCapture — no separate Camera2 interop callback needed
                    val capture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setResolutionSelector(resolutionSelector)
                        .build()

                    // CameraX ImageAnalysis for document detection + QR scanning
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)

                        .setResolutionSelector(resolutionSelector)
                        .build()
                        .also {
                            // KEEP_ONLY_LATEST means frames that arrive while the executor is busy
                            // replace the waiting frame instead of queueing, so slow analysis
                            // drops frames rather than falling behind.
                            it.setAnalyzer(cameraExecutor) { imageProxy: ImageProxy ->
                                // Log any frame error and always close the frame.
                                try {
                                    // The lambda is the auto-capture path. It captures the local
                                    // capture use case from this bind instead of the imageCapture
                                    // state, and passes false as the third argument, whereas the
                                    // shutter passes true.
                                    viewModel.onImageProxyAnalyzed(imageProxy) {
                                        viewModel.capturePhoto(capture, onNavigateToCrop, false)
                                    }
                                } catch (e: Throwable) {
                                    // Catching Throwable also covers Error, so a single failing
                                    // frame is logged and analysis continues with the next frame.
                                    Log.e("ScanMatrixCamera", "ImageAnalysis frame error", e)
                                } finally {
                                    // The frame is closed as soon as onImageProxyAnalyzed returns,
                                    // so the view model must not keep the proxy afterwards. An
                                    // unclosed frame would stop CameraX from delivering any
                                    // further frames.
                                    imageProxy.close()
                                }
                            }
                        }

                    // Only the back camera is bound; the screen has no switch to another camera.
                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                    try {
                        // All three use cases are bound together in one call. If the device cannot
                        // run this combination, the call throws and the catch below logs it.
                        val camera = cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            capture,
                            analysis
                        )
                        // These assignments run on the main executor and trigger recomposition:
                        // the torch effect runs again, the tap detector restarts, and the shutter
                        // starts capturing.
                        cameraControl = camera.cameraControl
                        imageCapture = capture
                        // Store the release closure so onDispose can detach the
                        // use-case bindings before the executor is shut down.
                        releaseCamera = {
                            analysis.clearAnalyzer()
                            cameraProvider.unbind(preview, capture, analysis)
                        }
                    } catch (exc: Exception) {
                        // On failure the capture, control and release holders all stay null, so
                        // shutter taps, torch changes and dispose-time release all do nothing.
                        Log.e("ScanMatrixCamera", "CameraX bindToLifecycle failed", exc)
                    }
                }, ContextCompat.getMainExecutor(ctx))
                previewView
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(cameraControl, previewViewRef) {
                    // The keys restart the gesture detector when the camera control or the view
                    // becomes available. The current values are still read at tap time and checked
                    // for null.
                    // The tap offset is in this AndroidView's pixel space, which is the same space
                    // as the PreviewView; its factory maps that to sensor coordinates.
                    detectTapGestures(
                        onTap = FocusTapListener(previewViewState, cameraControlState, focusTapOffsetState, focusTapTriggerState)
                    )
                }
        )

        // ── Tap-to-Focus ring overlay ─────────────────────────────────────
        // Fades in/out with focusTapOffset. Drawn exactly at the tapped position.
        val focusRingAlpha by animateFloatAsState(
            targetValue = if (focusTapOffset != null) 1f else 0f,
            animationSpec = tween(durationMillis = 180),
            label         = "focusRingAlpha"
        )
        // The ring is drawn only while there is a tap position and the animated alpha is still
        // above 0.01.
        focusTapOffset?.let { tapPos ->
            if (focusRingAlpha > 0.01f) {
                // The Canvas fills the same Box area as the AndroidView, so the tap offset lands
                // at the same spot in both.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The ring is sized in dp and converted here; at density 3 the radius is 90 px
                    // and the stroke 6 px.
                    val ringRadius = 30.dp.toPx()
                    val strokeW    = 2.dp.toPx()
                    // Filled ambient circle
                    drawCircle(
                        color  = Color(0xFF0F62FE).copy(alpha = focusRingAlpha * 0.22f),
                        radius = ringRadius,
                        center = tapPos
                    )
                    // Outer stroke ring
                    drawCircle(
                        color  = Color(0xFF38BDF8).copy(alpha = focusRingAlpha),
                        radius = ringRadius,
                        center = tapPos,
                        style  = Stroke(width = strokeW)
                    )
                    // Centre dot
                    drawCircle(
                        color  = Color.White.copy(alpha = focusRingAlpha),
                        radius = 3.5.dp.toPx(),
                        center = tapPos
                    )
                }
            }
        }

        // Live Document Outline Camera Overlay
        DocumentQuadOverlay(
            quad                = state.detectedQuad,
            isDocumentDetected  = state.isDocumentDetected,
            isStable            = state.isQuadStable,
            stableProgress      = state.stableProgress,
            stabilizerState     = state.stabilizerState,
            frameWidth          = state.analysisFrameWidth,
            frameHeight         = state.analysisFrameHeight,
            captureMode         = state.currentMode
        )

        // Top Action Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .padding(start = 16.dp, top = 8.dp, end = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // History / Library Button
            IconButton(
                onClick = onNavigateToLibrary,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Slate900.copy(alpha = 0.7f))
            ) {
                ExitToLibraryIcon()
            }

            // Live Status Prompt Badge
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Slate900.copy(alpha = 0.85f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Kept to one ellipsized line so a long prompt cannot push the chips out of the
                // row; it turns teal while the quad is stable.
                Text(
                    text = state.statusPrompt,
                    color = if (state.isQuadStable) Teal400 else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The right-hand group keeps its natural width, and the status badge's weight takes
            // whatever width is left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fast Batch Scan Toggle Chip (Rapid Page Scanning)
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (state.isFastBatchScan) Emerald500.copy(alpha = 0.35f)
                            else Slate900.copy(alpha = 0.7f)
                        )
                        .clickable {
                            // Free users only get the dialog flag set, and toggleFastBatchScan is
                            // never called for them.
                            if (!licenseState.isPro) showUpgradeProDialog = true
                            else viewModel.toggleFastBatchScan()
                        }
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The branches are checked in order, so the on-state label wins even for a
                    // non-Pro user while batch mode is on.
                    Text(
                        text       = when {
                            state.isFastBatchScan -> "\u26a1 BATCH ON"
                            !licenseState.isPro   -> "\u26a1 BATCH \u00b7 PRO"
                            else                  -> "\u26a1 BATCH"
                        },
                        color      = if (state.isFastBatchScan) Color(0xFF34D399) else Color.White,
                        fontSize   = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines   = 1
                    )
                }

                // Auto Capture Toggle Chip
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (state.isAutoCaptureEnabled) Teal500.copy(alpha = 0.3f)
                            else Slate900.copy(alpha = 0.7f)
                        )
                        .clickable { viewModel.toggleAutoCapture() }
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The label and color both follow isAutoCaptureEnabled; the toggle itself
                    // lives in the view model.
                    Text(
                        text = if (state.isAutoCaptureEnabled) "AUTO" else "MANUAL",
                        color = if (state.isAutoCaptureEnabled) Teal400 else Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }

                // Torch Toggle Button
                IconButton(
                    onClick = { viewModel.toggleTorch() },
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(CircleShape)
                        .background(Slate900.copy(alpha = 0.7f))
                ) {
                    // The icon follows the view model's torch flag, and the hardware torch is
                    // switched separately by the effect keyed on that flag.
                    Icon(
                        imageVector = if (state.isTorchOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        contentDescription = "Torch",
                        tint = if (state.isTorchOn) Teal400 else Color.White
                    )
                }
            }
        }

        // Interactive Bottom Assembly
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            // ── Fast Batch Mode: "Done" Editor Gateway ────────────────────────────
            // Visible only when batch mode is on and at least one page has been scanned.
            if (state.isFastBatchScan && state.sessionPageCount > 0) {
                // Appears only in batch mode once there is at least one page, and is disabled
                // while a capture is running; with three pages it reads "Done (3)".
                Button(
                    onClick  = { viewModel.openSessionEditor(onNavigateToEditor) },
                    modifier = Modifier
                        .align(Alignment.End)
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                        .padding(end = 24.dp, bottom = 4.dp),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.buttonColors(containerColor = Teal500),
                    enabled  = !state.isCapturing
                ) {
                    Text(
                        text       = "Done (${state.sessionPageCount})",
                        color      = Slate950,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Capture mode selector bar
            ModeSelectorBar(
                currentMode = state.currentMode,
                onModeSelected = { viewModel.setCaptureMode(it) }
            )

            // Shutter and Gallery Assembly
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Slate950.copy(alpha = 0.85f))
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                    .padding(horizontal = 24.dp, vertical = 20.dp)
            ) {
                // Left: Gallery Picker
                IconButton(
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Slate900)
                ) {
                    ImportFromGalleryIcon()
                }

                // Center: Shutter Ring
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(80.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (state.stableProgress > 0f) {
                        // Shown only while stableProgress is above 0. The lambda form reads the
                        // progress when the indicator draws.
                        CircularProgressIndicator(
                            progress = { state.stableProgress },
                            modifier = Modifier.size(80.dp),
                            color = Teal400,
                            strokeWidth = 4.dp
                        )
                    }

                    // The white inner circle is the actual shutter button, drawn over the 80 dp
                    // progress ring.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(3.dp, Slate950, CircleShape)
                            .semantics {
                                // No generic "Capture photo" label in QR mode; the
                                // "Scan Code" icon describes the button there.
                                if (state.currentMode != CaptureMode.QR_CODE) {
                                    // Outside QR mode the shutter gets a spoken label, because it
                                    // has no icon there.
                                    contentDescription = "Capture photo"
                                }
                            }
                            .clickable {
                                // In QR mode the shutter starts the manual scan fallback instead
                                // of taking a photo.
                                if (state.currentMode == CaptureMode.QR_CODE) {
                                    viewModel.triggerManualQrScanFallback()
                                } else {
                                    // Taps made before binding finishes are ignored because
                                    // imageCapture is still null.
                                    imageCapture?.let { viewModel.capturePhoto(it, onNavigateToCrop, true) }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Barcode scanner overlay icon on shutter button
                        if (state.currentMode == CaptureMode.QR_CODE) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = "Scan Code",
                                tint = Slate950
                            )
                        }
                    }
                }

                // Right: Session Page Thumbnail Tray
                SessionThumbnailTray(
                    pageCount = state.sessionPageCount,
                    latestImagePath = state.latestCapturedPath,
                    onClick = { viewModel.openSessionEditor(onNavigateToEditor) },
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }
        }

        // Scanned Barcode / QR Scanned Result Bottom Sheet
        state.scannedBarcode?.let { result ->
            val context = LocalContext.current
            // The sheet is shown while scannedBarcode is non-null, and dismissing it is reported
            // through dismissScannedBarcode.
            ModalBottomSheet(
                onDismissRequest = { viewModel.dismissScannedBarcode() },
                containerColor = CardWhite
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                ) {
                    // Title header
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFEF3C7)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = null,
                                tint = Color(0xFFD97706)
                            )
                        }
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            // The header joins the format label and the value type label with a
                            // middle dot.
                            Text(
                                text = "${result.formatLabel} \u00b7 ${result.valueTypeLabel}",
                                color = TextSlateMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = "Scanned Code Result",
                                color = TextCharcoal,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Scanned value
                    Box(
                        modifier = Modifier
                            .padding(vertical = 16.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(SurfaceBackground)
                            .border(1.dp, BorderSubtle, RoundedCornerShape(12.dp))
                            .padding(16.dp)
                    ) {
                        // No maxLines is set, so long scanned values wrap and are shown in full.
                        Text(
                            text = result.displayValue,
                            color = TextCharcoal,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // The two buttons share weight 1, so they split the row evenly.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = CopyBarcodeAction(context, result),
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            CopyButtonContent()
                        }

                        // The copy button is always shown; the second slot opens the link for URL
                        // results and otherwise shows a scan-next button bound to the view model.
                        if (result.isUrl) {
                            Button(
                                onClick = OpenUrlAction(result, context),
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = RoyalBlue500)
                            ) {
                                OpenLinkButtonContent()
                            }
                        } else {
                            Button(
                                onClick = DismissBarcodeAction(viewModel),
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = RoyalBlue500)
                            ) {
                                ScanNextButtonContent()
                            }
                        }
                    }
                }
            }
        }
    }

    // Upgrade to Pro dialog — shown when Free user taps the ⚡ BATCH chip
    if (!BuildConfig.IS_PLAY_STORE && showUpgradeProDialog) {
        // The dialog needs both the build flag to be false and the local flag to be set.
        // Dismissing and activating both clear the flag, so it closes either way.
        UpgradeProDialog(
            reason      = "Continuous batch scanning is a Pro feature",
            onDismiss   = { showUpgradeProDialog = false },
            onActivated = { showUpgradeProDialog = false }
        )
    }
}
