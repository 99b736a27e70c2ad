/*
 * Holds the crop screen's state for one scanned page and turns the chosen corner quad into the
 * page's processed image. loadPage reads the session and page through the repository, decodes the
 * raw image and publishes it with the stored quad through uiState. The editing calls then replace
 * currentQuad or the raw bitmap, and applyCropAndContinue warps, rotates, filters and saves the
 * result before updating the page record. All screen state lives in the single MutableStateFlow
 * plus the sourceTurned flag, so the image-based calls return early until loadPage has published a
 * bitmap.
 */
package com.lanvovia.scanner.ui.crop

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.engine.vision.DocumentDetector
import com.lanvovia.scanner.engine.vision.HomographyWarp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CropViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository is built here from the database's DAO and the application context.
     */
    private val repository = DocumentRepository(
        DocumentDatabase.getDatabase(application).documentDao(),
        application
    )

    private val _uiState = MutableStateFlow(CropUiState())
    val uiState: StateFlow<CropUiState> = _uiState.asStateFlow()

    // Set by Rotate: Next then writes the turned picture over the page's raw image.
    private var sourceTurned = false

    /**
     * A missing session, a missing page or an undecodable file ends the load silently and leaves
     * the previous state in place. The flag reset and the state update happen together on the main
     * thread, so a newly loaded page always starts unturned.
     */
    fun loadPage(pageId: Long, sessionId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val session = repository.getSessionWithPages(sessionId) ?: return@launch
            val page = session.pages.find { it.id == pageId } ?: return@launch
            
            val rawBitmap = BitmapFactory.decodeFile(page.rawImagePath) ?: return@launch
            withContext(Dispatchers.Main) {
                sourceTurned = false
                _uiState.value = _uiState.value.copy(
                    page = page,
                    rawBitmap = rawBitmap,
                    currentQuad = page.cropQuad,
                    captureMode = session.captureMode
                )
            }
        }
    }

    fun updateQuad(quad: Quadrilateral) {
        _uiState.value = _uiState.value.copy(currentQuad = quad)
    }

    /**
     * Only stores these values for the UI to read; nothing else in this class uses them.
     */
    fun updateDragState(isDragging: Boolean, touchOffset: Offset, bitmapWidth: Float, bitmapHeight: Float) {
        _uiState.value = _uiState.value.copy(
            isDraggingHandle = isDragging,
            dragTouchOffset = touchOffset,
            dragBitmapWidth = bitmapWidth,
            dragBitmapHeight = bitmapHeight
        )
    }

    fun resetToFullBounds() {
        val bitmap = _uiState.value.rawBitmap ?: return
        val quad = Quadrilateral.defaultFromBounds(bitmap.width.toFloat(), bitmap.height.toFloat(), 0f)
        _uiState.value = _uiState.value.copy(currentQuad = quad)
    }

    fun autoDetectBounds() {
        val state = _uiState.value
        val bitmap = state.rawBitmap ?: return
        // Prevents overlapping detections and detection while a save is running.
        if (state.isDetecting || state.isProcessing) return

        _uiState.value = state.copy(isDetecting = true, autoMessage = null)
        viewModelScope.launch {
            // Detection runs off the main thread on the bitmap captured above; state holds the
            // snapshot that the result is compared against.
            val detected = withContext(Dispatchers.Default) {
                DocumentDetector.detectStillBounds(bitmap, state.captureMode)
            }
            val current = _uiState.value
            // Discard the result if the image or the corners changed while detecting
            _uiState.value = if (current.rawBitmap !== bitmap || current.currentQuad != state.currentQuad) {
                current.copy(isDetecting = false)
            } else {
                // A null result keeps the current corners and sets a message; a found quad
                // replaces them and clears the message.
                current.copy(
                    isDetecting = false,
                    currentQuad = detected ?: current.currentQuad,
                    autoMessage = if (detected == null) {
                        "Couldn't find all four edges. Adjust the corners manually."
                    } else {
                        null
                    }
                )
            }
        }
    }

    fun clearAutoMessage() {
        _uiState.value = _uiState.value.copy(autoMessage = null)
    }

    /**
     * The old corners belong to the unturned frame, so they are replaced by the rotated image's
     * full bounds. Setting sourceTurned makes the next save overwrite the raw file.
     */
    fun rotateSource(clockwise: Boolean) {
        val bitmap = _uiState.value.rawBitmap ?: return
        val rotated = HomographyWarp.rotateBitmap(bitmap, if (clockwise) 90 else -90)
        sourceTurned = true
        _uiState.value = _uiState.value.copy(
            rawBitmap = rotated,
            currentQuad = Quadrilateral.defaultFromBounds(rotated.width.toFloat(), rotated.height.toFloat())
        )
    }

    /**
     * Page, bitmap, quad and the turned flag are read once here, so later edits don't change this
     * save. If any of the three is missing, onComplete is never called.
     */
    fun applyCropAndContinue(onComplete: () -> Unit) {
        val state = _uiState.value
        val page = state.page ?: return
        val bitmap = state.rawBitmap ?: return
        val quad = state.currentQuad ?: return
        val turned = sourceTurned

        viewModelScope.launch(Dispatchers.IO) {
            // isProcessing is set from the IO coroutine; while it is true, autoDetectBounds does
            // nothing.
            _uiState.value = _uiState.value.copy(isProcessing = true)

            // The quad is in the turned picture's frame, so the raw image is turned to match.
            if (turned) {
                // Overwrites the raw file at JPEG quality 95, so a later reload decodes the turned
                // picture and the stored quad still fits it.
                File(page.rawImagePath).outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
            }

            // Warp image, then turn it by the page's rotation as the Editor's re-processing does
            val warpedBitmap = HomographyWarp.rotateBitmap(
                HomographyWarp.warpQuadrilateral(source = bitmap, quad = quad),
                page.rotationDegrees
            )

            // Apply filters to initially cropped image
            val processedBitmap = com.lanvovia.scanner.engine.vision.ImageEnhancementPipeline.applyFilter(
                source = warpedBitmap,
                filter = page.filterType
            )

            // Save processed bitmap file
            val processedFile = File(page.processedImagePath)
            // Replaces any earlier processed file at JPEG quality 90.
            processedFile.outputStream().use { out ->
                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            // Update page record in DB
            val updatedPage = page.copy(
                cropQuad = quad,
                updatedAt = System.currentTimeMillis()
            )
            // Only cropQuad and updatedAt change; the page's rotation and filter are kept as they
            // were.
            repository.updatePage(updatedPage)

            // isProcessing is cleared before onComplete runs, both on the main thread.
            withContext(Dispatchers.Main) {
                _uiState.value = _uiState.value.copy(isProcessing = false)
                onComplete()
            }
        }
    }
}
