package com.lanvovia.scanner.data.model

import java.io.File

/**
 * A document: the session row with its pages, as DocumentRepository maps it.
 */
data class ScanSession(
    val id: Long = 0,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val pageCount: Int = 0,
    val pdfExportPath: String? = null,
    val captureMode: CaptureMode = CaptureMode.DOCUMENT,
    val isFavorite: Boolean = false,
    val thumbnailPath: String? = null,
    val watermarkText: String? = null,
    val isProtected: Boolean = false,
    val folder: String = "All",
    val pages: List<DocumentPage> = emptyList()
) {
    /**
     * Bytes on disk of the pages' processed images and the exported PDF; 0 when none exist.
     */
    val cachedFileSize: Long
        get() = pages.sumOf { it.processedImageFile.length() } + (pdfExportPath?.let { File(it).length() } ?: 0L)
}
