package com.lanvovia.scanner.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.engine.vision.DocumentDetector
import com.lanvovia.scanner.engine.vision.HomographyWarp
import com.lanvovia.scanner.engine.vision.ImageEnhancementPipeline

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun DocumentRepository.importGalleryImagesBlock(uris: List<Uri>): Long {
    // An empty list returns -1 before any directory or session is created.
    if (uris.isEmpty()) return -1L

    val tempDir = File(context.cacheDir, "scans/temp").apply { mkdirs() }
    val documentsDir = File(context.filesDir, "scans/documents").apply { mkdirs() }
    val detector = DocumentDetector()
    val processedPages = mutableListOf<DocumentPage>()

    uris.forEachIndexed { index, uri ->
        var rawFile: File? = null
        var processedFile: File? = null
        try {
            // A uri that cannot be opened or decoded skips this image without writing any file.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            } ?: return@forEachIndexed

            // 1. Save raw
            rawFile = File(tempDir, "RAW_IMPORT_${System.currentTimeMillis()}_${index}.jpg")
            rawFile.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }

            // 2. Detect quad
            val detectionResult = detector.analyzeFrame(bitmap)
            // The detector's quad is rescaled to this bitmap's pixel size before warping, and the
            // scaled quad is what the page stores.
            val scaledQuad = detectionResult.quad.scaled(bitmap.width, bitmap.height)

            // 3. Warp
            val warpedBitmap = HomographyWarp.warpQuadrilateral(bitmap, scaledQuad)

            // 4. Default filter (MAGIC_COLOR)
            val processedBitmap = ImageEnhancementPipeline.applyFilter(warpedBitmap, ColorFilterType.MAGIC_COLOR)

            // 5. Save processed
            processedFile = File(documentsDir, "PAGE_IMPORT_${System.currentTimeMillis()}_${index}.jpg")
            processedFile.outputStream().use { out ->
                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            // Only a non-empty processed file becomes a page. Otherwise both files written for
            // this image are removed.
            if (processedFile.exists() && processedFile.length() > 0) {
                // This index counts only kept pages, so skipped images leave no gaps. It is
                // rewritten below anyway.
                processedPages.add(
                    DocumentPage(
                        0L,
                        0L,
                        processedPages.size,
                        rawFile.absolutePath,
                        processedFile.absolutePath,
                        scaledQuad,
                        0,
                        ColorFilterType.MAGIC_COLOR,
                        PageFormat.ORIGINAL
                    )
                )
            } else {
                rawFile.delete()
                processedFile.delete()
            }
        } catch (e: Exception) {
            // Skip images that fail to load or process, removing any files already written for them
            rawFile?.delete()
            processedFile?.delete()
        }
    }

    // -1 also covers the case where every image was skipped.
    if (processedPages.isEmpty()) return -1L

    val dateStr = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date())
    // The session is created only after processing, so an import where nothing succeeds leaves no
    // empty session behind.
    val sessionId = createSession("Imported_$dateStr", CaptureMode.DOCUMENT)

    // The session id can only be filled in here, because the session did not exist while the pages
    // were built.
    processedPages.forEachIndexed { index, page ->
        val pageWithSession = page.copy(sessionId = sessionId, pageIndex = index)
        addPage(sessionId, pageWithSession)
    }

    return sessionId
}
