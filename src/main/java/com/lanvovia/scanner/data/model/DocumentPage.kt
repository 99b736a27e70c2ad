package com.lanvovia.scanner.data.model

import java.io.File

/**
 * copy() keeps the old updatedAt unless it is passed again.
 */
data class DocumentPage(
    val id: Long = 0,
    val sessionId: Long,
    val pageIndex: Int,
    val rawImagePath: String,
    val processedImagePath: String,
    val cropQuad: Quadrilateral,
    val rotationDegrees: Int = 0,
    val filterType: ColorFilterType = ColorFilterType.MAGIC_COLOR,
    val pageFormat: PageFormat = PageFormat.ORIGINAL,
    val recognizedText: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    // The editor's undo / redo history of this page, held in memory only; the repository stores none.
    val undoStack: List<PageSnapshot> = emptyList(),
    val redoStack: List<PageSnapshot> = emptyList()
) {
    /**
     * Each access builds a new File; existence is not checked.
     */
    val rawImageFile: File get() = File(rawImagePath)
    val processedImageFile: File get() = File(processedImagePath)
}

/**
 * An earlier state of a page for undo / redo: its fields and its processed image's bytes.
 */
class PageSnapshot(val page: DocumentPage, val imageBytes: ByteArray)
