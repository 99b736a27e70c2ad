/*
 * Holds, as one immutable value, the camera screen's capture mode, document detection and
 * stabilizer progress, session and capture status, and barcode and batch messages.
 */
package com.lanvovia.scanner.ui.camera

import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.engine.vision.ScannedBarcodeResult
import com.lanvovia.scanner.engine.vision.StabilizerState

/**
 * Defaults describe a fresh screen: document mode with auto-capture on, torch off, no quad, the
 * stabilizer searching, zero frame size and page count, and -1L as the starting session id. The
 * last three fields are internal, so only code in this module can read or set them. Being a data
 * class, each change comes through copy(), and equals compares every field.
 */
data class CameraUiState(
    val currentMode: CaptureMode = CaptureMode.DOCUMENT,
    val isAutoCaptureEnabled: Boolean = true,
    val isTorchOn: Boolean = false,
    val detectedQuad: Quadrilateral? = null,
    val isDocumentDetected: Boolean = false,
    val stabilizerState: StabilizerState = StabilizerState.SEARCHING,
    val isQuadStable: Boolean = false,
    val stableProgress: Float = 0f,
    val shouldTriggerAutoCapture: Boolean = false,
    val analysisFrameWidth: Int = 0,
    val analysisFrameHeight: Int = 0,
    val statusPrompt: String = "Searching for document…",
    val sessionPageCount: Int = 0,
    val latestCapturedPath: String? = null,
    val activeSessionId: Long = -1L,
    val isCapturing: Boolean = false,
    val lastCapturedPageId: Long? = null,
    val scannedBarcode: ScannedBarcodeResult? = null,
    val isFastBatchScan: Boolean = false,
    val batchNotificationMessage: String? = null,
    internal val sessionReady: Boolean = false,
    internal val cameraResumed: Boolean = false,
    internal val analysisRevision: Int = 0
)
