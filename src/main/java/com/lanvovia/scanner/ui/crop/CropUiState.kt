/*
 * Immutable snapshot of crop-screen state: page, bitmap, quadrilateral, progress flags,
 * drag-handle touch data and capture mode.
 */
package com.lanvovia.scanner.ui.crop

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral

/**
 * All fields have defaults, so CropUiState() holds no page, bitmap or quad, false flags, zero drag
 * values and DOCUMENT mode; since every field is a val, updates go through copy().
 */
data class CropUiState(
    val page: DocumentPage? = null,
    val rawBitmap: Bitmap? = null,
    val currentQuad: Quadrilateral? = null,
    val isProcessing: Boolean = false,
    val isDraggingHandle: Boolean = false,
    val dragTouchOffset: Offset = Offset.Zero,
    val dragBitmapWidth: Float = 0f,
    val dragBitmapHeight: Float = 0f,
    val captureMode: CaptureMode = CaptureMode.DOCUMENT,
    val isDetecting: Boolean = false,
    val autoMessage: String? = null
)
