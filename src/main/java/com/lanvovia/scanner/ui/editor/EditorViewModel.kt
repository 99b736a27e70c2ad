/*
 * Holds the editor screen's state for one scan session and runs page and session edits against the
 * repository and the page image files. Each action reads the current page from uiState when
 * called. It then does decoding, image work and database writes on the IO dispatcher, reloads the
 * session, and publishes the result back into the state. Image edits overwrite the page's
 * processed JPEG in place, so before each one the page's fields and image bytes are pushed as a
 * snapshot onto its undo stack. Undo and redo swap those snapshots back, and the stacks are
 * carried from the state across every reload by matching page ids.
 */
package com.lanvovia.scanner.ui.editor

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.PageSnapshot
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.engine.ocr.OcrEngine
import com.lanvovia.scanner.engine.pdf.PdfDocumentGenerator
import com.lanvovia.scanner.engine.pdf.WatermarkConfig
import com.lanvovia.scanner.engine.vision.HomographyWarp
import com.lanvovia.scanner.engine.vision.ImageEnhancementPipeline
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shares one MutableStateFlow between the UI, which reads uiState, and the coroutines, which
 * replace its value with copies; every change is a whole new EditorUiState built with copy.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Writable source of the editor state, changed by copying its current value with new fields;
     * uiState exposes the same flow read-only.
     */
    internal val _uiState = MutableStateFlow(EditorUiState())
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()
    /**
     * Assigned once in init from the app database's DAO and the Application, and used by every
     * load and save below.
     */
    internal val repository: DocumentRepository

    init {
        val database = DocumentDatabase.getDatabase(application)
        repository = DocumentRepository(database.documentDao(), application)
    }

    /**
     * Marks loading at once, then reads the session on IO and hands it to loadSessionUpdate on
     * Main, with isEmpty true when no session is found or it has no pages.
     */
    fun loadSession(sessionId: Long) {
        // isInvalidSession is cleared so a previous empty result is not shown while the new session loads.
        _uiState.value = _uiState.value.copy(isLoading = true, isInvalidSession = false)
        viewModelScope.launch(Dispatchers.IO) {
            val session = reloadSession(sessionId)
            val isEmpty = session == null || session.pages.isEmpty()
            withContext(Dispatchers.Main) {
                loadSessionUpdate(session, isEmpty)
            }
        }
    }

    /**
     * Reads the session again. The repository stores no edit history, so each page keeps the
     * undo / redo stacks it has in the state, or those of [edited].
     */
    private suspend fun reloadSession(sessionId: Long, edited: DocumentPage? = null): ScanSession? {
        // Pages already in the state, plus edited, keyed by id. Because edited comes last,
        // associateBy keeps its stacks when it shares an id with a state page. This matters
        // because the state still holds that page as it was before the edit.
        val known = (_uiState.value.session?.pages.orEmpty() + listOfNotNull(edited)).associateBy { it.id }
        // A session the repository cannot find gives null and leaves the state untouched here.
        val session = repository.getSessionWithPages(sessionId) ?: return null
        // Pages missing from the map keep whatever stacks the repository's copy has. A page
        // removed by deleteCurrentPage drops out because the repository no longer returns it.
        return session.copy(pages = session.pages.map { page ->
            known[page.id]?.let { page.copy(undoStack = it.undoStack, redoStack = it.redoStack) } ?: page
        })
    }

    /** The page as it is now, fields and processed image, for its undo / redo stack. */
    private fun snapshotOf(page: DocumentPage) = PageSnapshot(
        page.copy(undoStack = emptyList(), redoStack = emptyList()),
        File(page.processedImagePath).readBytes()
    )

    /** A new edit of [page]: its current state goes on the undo stack and the redo stack empties. */
    private fun DocumentPage.edited(): DocumentPage =
        copy(undoStack = undoStack + snapshotOf(this), redoStack = emptyList(), updatedAt = System.currentTimeMillis())

    /**
     * Undo takes the last undo snapshot and pushes the present state onto redo, and redo does the
     * reverse. Example: with undo [A, B], redo [] and present P, undo writes B's image and leaves
     * undo [A], redo [P]. Redo then writes P back and leaves undo [A, B], redo [].
     */
    fun undo() = restoreSnapshot(fromUndo = true)

    fun redo() = restoreSnapshot(fromUndo = false)

    /**
     * Puts the current page back to the last state of its undo (or redo) stack, image and fields,
     * and moves its present state onto the other stack.
     */
    private fun restoreSnapshot(fromUndo: Boolean) {
        // Nothing happens with no session, an index outside the page list, or an empty stack.
        val session = _uiState.value.session ?: return
        val currentPage = session.pages.getOrNull(_uiState.value.currentPageIndex) ?: return
        val stack = if (fromUndo) currentPage.undoStack else currentPage.redoStack
        val target = stack.lastOrNull() ?: return

        viewModelScope.launch(Dispatchers.IO) {
            // The present state is captured before the image file is overwritten, since snapshotOf
            // reads the file's current bytes.
            val present = snapshotOf(currentPage)
            // The snapshot's stored JPEG bytes replace the processed file directly, with no decode
            // or re-encode.
            File(currentPage.processedImagePath).writeBytes(target.imageBytes)
            // Fields come from the snapshot, but pageIndex stays the page's current one.
            val restoredPage = target.page.copy(
                pageIndex = currentPage.pageIndex,
                updatedAt = System.currentTimeMillis(),
                undoStack = if (fromUndo) stack.dropLast(1) else currentPage.undoStack + present,
                redoStack = if (fromUndo) currentPage.redoStack + present else stack.dropLast(1)
            )
            repository.updatePage(restoredPage)
            // Passing restoredPage makes reloadSession keep the new stacks; otherwise the state's
            // old stacks for this page would be copied onto it.
            val updated = reloadSession(session.id, restoredPage)
            withContext(Dispatchers.Main) {
                _uiState.value = _uiState.value.copy(session = updated)
            }
        }
    }

    /**
     * Writes the session's title and pages back through the repository.
     */
    suspend fun saveSession(session: ScanSession) = withContext(Dispatchers.IO) {
        // Unlike the other actions, this suspends the caller and does its own IO switch. Pages are
        // written one by one, and the reload keeps the undo and redo stacks already in the state.
        repository.updateSessionTitle(session.id, session.title)
        session.pages.forEach { repository.updatePage(it) }
        val updated = reloadSession(session.id)
        withContext(Dispatchers.Main) {
            _uiState.value = _uiState.value.copy(session = updated)
        }
    }

    fun setCurrentPageIndex(index: Int) {
        // Actions that use this index return early when it is at or past the page count.
        _uiState.value = _uiState.value.copy(currentPageIndex = index)
    }

    // The filter tray and cleanup mode are mutually exclusive.
    fun toggleFilterTray() {
        _uiState.value = _uiState.value.copy(
            isFilterTrayOpen = !_uiState.value.isFilterTrayOpen,
            isCleanupMode = false
        )
    }

    fun toggleCleanupMode() {
        _uiState.value = _uiState.value.copy(
            isFilterTrayOpen = false,
            isCleanupMode = !_uiState.value.isCleanupMode
        )
    }

    fun setCleanupBrushColor(color: Int) {
        _uiState.value = _uiState.value.copy(cleanupBrushColor = color)
    }

    /**
     * Radius in dp as set in the UI; commitCleanupStrokes turns it into a stroke width of twice
     * the radius divided by the view scale.
     */
    fun setCleanupBrushRadius(radiusDp: Float) {
        _uiState.value = _uiState.value.copy(cleanupBrushRadiusDp = radiusDp)
    }

    fun closeCleanupMode() {
        _uiState.value = _uiState.value.copy(isCleanupMode = false)
    }

    fun openResizeDialog() {
        _uiState.value = _uiState.value.copy(isResizeDialogOpen = true)
    }

    fun closeResizeDialog() {
        _uiState.value = _uiState.value.copy(isResizeDialogOpen = false)
    }

    fun openTitleDialog() {
        _uiState.value = _uiState.value.copy(isTitleDialogOpen = true)
    }

    fun closeTitleDialog() {
        _uiState.value = _uiState.value.copy(isTitleDialogOpen = false)
    }

    fun openDigitizeDialog() {
        // Reuses the page's saved recognizedText when it is not blank and runs OCR only otherwise,
        // so reopening the dialog after a save shows the saved text.
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        if (!currentPage.recognizedText.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                isDigitizeDialogOpen = true,
                isExtractingOcr = false,
                ocrExtractedText = currentPage.recognizedText
            )
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                // The dialog opens at once with a progress flag and empty text while the image is
                // decoded and read.
                _uiState.value = _uiState.value.copy(
                    isExtractingOcr = true,
                    isDigitizeDialogOpen = true,
                    ocrExtractedText = ""
                )
                val bitmap = BitmapFactory.decodeFile(currentPage.processedImagePath)
                if (bitmap != null) {
                    val result = OcrEngine.extractText(bitmap)
                    // An OCR failure is not reported as an error; the dialog just shows empty
                    // text.
                    val text = result.getOrNull() ?: ""
                    withContext(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            isExtractingOcr = false,
                            ocrExtractedText = text
                        )
                    }
                } else {
                    // A page image that cannot be decoded closes the dialog and sets error
                    // instead.
                    withContext(Dispatchers.Main) {
                        _uiState.value = _uiState.value.copy(
                            isExtractingOcr = false,
                            isDigitizeDialogOpen = false,
                            error = "Failed to load bitmap for digitization."
                        )
                    }
                }
            }
        }
    }

    fun closeDigitizeDialog() {
        _uiState.value = _uiState.value.copy(isDigitizeDialogOpen = false)
    }

    /**
     * The text change is written directly without edited(), so it gets no undo entry and undo does
     * not revert it.
     */
    fun saveDigitizedText(newText: String) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            val updatedPage = currentPage.copy(recognizedText = newText, updatedAt = System.currentTimeMillis())
            repository.updatePage(updatedPage)
            
            val reloadedSession = reloadSession(session.id)
            withContext(Dispatchers.Main) {
                // ocrExtractedText is set to newText so the state matches what was just saved.
                _uiState.value = _uiState.value.copy(
                    session = reloadedSession,
                    isDigitizeDialogOpen = false,
                    ocrExtractedText = newText
                )
            }
        }
    }

    /**
     * Title changes also skip the undo stack, and the title dialog closes only after the write and
     * reload finish.
     */
    fun updateDocumentTitle(newTitle: String) {
        val session = _uiState.value.session ?: return
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateSessionTitle(session.id, newTitle)
            val updated = reloadSession(session.id)
            withContext(Dispatchers.Main) {
                _uiState.value = _uiState.value.copy(session = updated, isTitleDialogOpen = false)
            }
        }
    }

    /**
     * Rebuilds the page from the raw capture each time: it warps with cropQuad, rotates by
     * rotationDegrees, then applies filter. Filters therefore replace one another instead of
     * stacking on the processed image.
     */
    fun applyColorFilter(filter: ColorFilterType) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = _uiState.value.copy(isOperationInProgress = true)
            val rawBitmap = BitmapFactory.decodeFile(currentPage.rawImagePath)
            if (rawBitmap != null) {
                val croppedBitmap = HomographyWarp.warpQuadrilateral(rawBitmap, currentPage.cropQuad)
                // Zero rotation skips making another bitmap.
                val rotatedBitmap = if (currentPage.rotationDegrees != 0) {
                    HomographyWarp.rotateBitmap(croppedBitmap, currentPage.rotationDegrees)
                } else {
                    croppedBitmap
                }

                val enhancedBitmap = ImageEnhancementPipeline.applyFilter(rotatedBitmap, filter)
                // edited() must run before the processed file is overwritten below, because its
                // snapshot reads that file's bytes.
                val updatedPage = currentPage.edited().copy(filterType = filter)
                val outputFile = File(currentPage.processedImagePath)
                FileOutputStream(outputFile).use { out ->
                    enhancedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                repository.updatePage(updatedPage)

                val updated = reloadSession(session.id, updatedPage)
                withContext(Dispatchers.Main) {
                    applyColorFilterUpdate(updated)
                }
            } else {
                // A raw image that cannot be decoded leaves the page and its stacks unchanged and
                // reports error.
                _uiState.value = _uiState.value.copy(isOperationInProgress = false, error = "Failed to load bitmap for filtering.")
            }
        }
    }

    /**
     * Rotates the processed image itself by 90 degrees rather than re-rendering from the raw
     * capture. It adds the turn to rotationDegrees so a later filter renders with the same
     * orientation.
     */
    fun rotateCurrentPage(clockwise: Boolean) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = _uiState.value.copy(isOperationInProgress = true)
            val file = File(currentPage.processedImagePath)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
                val rotationVal = if (clockwise) 90 else -90
                val rotatedBitmap = HomographyWarp.rotateBitmap(bitmap, rotationVal)
                // The snapshot is taken before the file is rewritten, as in applyColorFilter.
                val editedPage = currentPage.edited()
                FileOutputStream(file).use { out ->
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                // Example: 270 turned clockwise gives (270 + 90) % 360 = 0; 0 turned
                // counter-clockwise gives (0 - 90) % 360 = -90, as Kotlin's % keeps the sign of
                // the left operand.
                val updatedPage = editedPage.copy(
                    rotationDegrees = (currentPage.rotationDegrees + rotationVal) % 360
                )
                repository.updatePage(updatedPage)
                val updated = reloadSession(session.id, updatedPage)
                withContext(Dispatchers.Main) {
                    rotateCurrentPageUpdate(updated)
                }
            } else {
                _uiState.value = _uiState.value.copy(isOperationInProgress = false, error = "Failed to load bitmap for rotation.")
            }
        }
    }

    fun setPageFormat(format: PageFormat) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            // Only the format field changes, yet edited() still snapshots the image bytes, so undo
            // restores the previous format.
            val updatedPage = currentPage.edited().copy(pageFormat = format)
            repository.updatePage(updatedPage)
            val updated = reloadSession(session.id, updatedPage)
            withContext(Dispatchers.Main) {
                // The resize dialog closes only once the page is saved and reloaded.
                _uiState.value = _uiState.value.copy(session = updated, isResizeDialogOpen = false)
            }
        }
    }

    /**
     * Example of the point mapping below: with scale 2, offsetX 50 and offsetY 30, a touch at
     * (250, 130) lands on bitmap pixel (100, 50).
     */
    fun commitCleanupStrokes(paths: List<List<Offset>>, scale: Float, offsetX: Float, offsetY: Float) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            // Map stroke points from screen space back into bitmap pixel space.
            val scaledPaths = paths.map { strokePath ->
                strokePath.map { pointOffset ->
                    Offset((pointOffset.x - offsetX) / scale, (pointOffset.y - offsetY) / scale)
                }
            }

            val file = File(currentPage.processedImagePath)
            // A page image that cannot be decoded ends the job silently, with no error and no undo
            // entry.
            var bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return@launch
            val updatedPage = currentPage.edited()
            
            // Canvas needs a mutable bitmap, so an immutable decode is replaced by a mutable
            // ARGB_8888 copy before drawing.
            if (!bitmap.isMutable) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }

            val canvas = Canvas(bitmap)

            // Each non-empty stroke becomes one polyline path through its points in order, drawn
            // with round caps and joins.
            for (stroke in scaledPaths) {
                if (stroke.isEmpty()) continue
                val path = android.graphics.Path()
                path.moveTo(stroke[0].x, stroke[0].y)
                for (i in 1 until stroke.size) {
                    path.lineTo(stroke[i].x, stroke[i].y)
                }
                val strokePaint = android.graphics.Paint().apply {
                    // Brush color and radius are read from the state when the job runs, not when
                    // commitCleanupStrokes was called.
                    color = _uiState.value.cleanupBrushColor
                    style = android.graphics.Paint.Style.STROKE
                    // The diameter is divided by scale so the line keeps its on-screen width in
                    // bitmap pixels; radius 12 at scale 2 gives a width of 12.
                    strokeWidth = _uiState.value.cleanupBrushRadiusDp * 2f / scale
                    strokeCap = android.graphics.Paint.Cap.ROUND
                    strokeJoin = android.graphics.Paint.Join.ROUND
                    isAntiAlias = true
                }
                canvas.drawPath(path, strokePaint)
            }

            // Written back over the same file as JPEG at quality 90, the same as the filter and
            // rotation edits.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            repository.updatePage(updatedPage)
            val updated = reloadSession(session.id, updatedPage)
            withContext(Dispatchers.Main) {
                commitCleanupStrokesUpdate(updated)
            }
        }
    }

    /**
     * The page is removed without an undo entry. The reloaded session, which may now have no
     * pages, goes with onSessionEmpty to deleteCurrentPageUpdate on Main.
     */
    fun deleteCurrentPage(onSessionEmpty: () -> Unit) {
        val session = _uiState.value.session ?: return
        if (_uiState.value.currentPageIndex >= session.pages.size) return
        val currentPage = session.pages[_uiState.value.currentPageIndex]

        viewModelScope.launch(Dispatchers.IO) {
            repository.deletePage(currentPage.id, session.id)
            val updated = reloadSession(session.id)
            withContext(Dispatchers.Main) {
                deleteCurrentPageUpdate(updated, onSessionEmpty)
            }
        }
    }

    /**
     * onComplete is passed on, with the written file, to saveAsPdfComplete on Main.
     */
    fun saveAsPdf(onComplete: (File) -> Unit) {
        val session = _uiState.value.session ?: return
        // An empty session produces no PDF and leaves isExportingPdf untouched.
        if (session.pages.isEmpty()) return

        // Set before launching so the flag is up while the export runs; on failure saveAsPdfReset
        // runs before error is set.
        _uiState.value = _uiState.value.copy(isExportingPdf = true)
        viewModelScope.launch(Dispatchers.IO) {
            val outputDir = File(getApplication<Application>().filesDir, "scans/documents")
            outputDir.mkdirs()
            // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "My
            // Scan/1" of session 7 gives "My_Scan_1_7.pdf". The session id keeps documents with
            // the same title apart.
            val sanitizedTitle = session.title.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val pdfFile = File(outputDir, "${sanitizedTitle}_${session.id}.pdf")

            // A null watermarkText means no WatermarkConfig is passed.
            val watermark = session.watermarkText?.let { WatermarkConfig(it) }
            // The first page's format is passed as the target format for the export.
            val defaultFormat = session.pages.firstOrNull()?.pageFormat ?: PageFormat.ORIGINAL
            val result = PdfDocumentGenerator.generatePdf(
                pages = session.pages,
                outputFile = pdfFile,
                targetFormat = defaultFormat,
                watermarkConfig = watermark
            )

            if (result.isSuccess) {
                val outFile = result.getOrThrow()
                // The PDF's absolute path is stored on the session before the caller is notified.
                repository.updatePdfPath(session.id, outFile.absolutePath)
                withContext(Dispatchers.Main) {
                    saveAsPdfComplete(outFile, onComplete)
                }
            } else {
                withContext(Dispatchers.Main) {
                    saveAsPdfReset()
                    _uiState.value = _uiState.value.copy(error = "Failed to save PDF.")
                }
            }
        }
    }

    fun shareExportedPdf(file: File) {
        // A missing or empty file is ignored without any error.
        if (!file.exists() || file.length() <= 0L) return
        val context = getApplication<Application>()
        val authority = "${context.packageName}.fileprovider"
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for this authority.
        val uri = FileProvider.getUriForFile(context, authority, file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the app chosen to receive the share read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from the Application context rather than an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, so both the share intent and the chooser carry it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Share Document PDF").also { chooser ->
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

}
