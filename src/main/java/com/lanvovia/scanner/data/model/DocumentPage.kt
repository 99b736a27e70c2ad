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
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Each access builds a new File; existence is not checked.
     */
    val rawImageFile: File get() = File(rawImagePath)
    val processedImageFile: File get() = File(processedImagePath)
}
