/*
 * Keeps scanned documents in step across the database, the domain models and the image and PDF
 * files on disk. Each suspend method moves to Dispatchers.IO, reads session or page rows through
 * the DAO, changes them or the files they point to, and writes them back. Whenever pages change,
 * the parent session's pageCount, updatedAt and thumbnailPath are rewritten so the session stays
 * in step with its pages. Duplicate, merge, split and gallery import copy or create image files
 * and add every page through addPage, so those session fields get updated each time. Private
 * extension functions convert between entity rows and domain models, and the crop quadrilateral is
 * stored as a comma-separated string.
 */
package com.lanvovia.scanner.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lanvovia.scanner.data.db.DocumentDao
import com.lanvovia.scanner.data.db.DocumentPageEntity
import com.lanvovia.scanner.data.db.DocumentSessionEntity
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.engine.vision.DocumentDetector
import com.lanvovia.scanner.engine.vision.HomographyWarp
import com.lanvovia.scanner.engine.vision.ImageEnhancementPipeline
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Repository responsible for mediating document operations between Room (DAO) and the domain models.
 */
class DocumentRepository(
    private val dao: DocumentDao,
    private val context: Context
) {
    /**
     * Emits the list of document sessions mapped to domain models.
     */
    val allSessions: Flow<List<ScanSession>> = dao.getAllSessions().map { sessions ->
        sessions.map { sessionEntity ->
            val pages = dao.getPagesListForSession(sessionEntity.id).map { it.toDomain() }
            // Unlike getSessionWithPages, this mapping keeps the stored thumbnailPath as it is,
            // even when it is null.
            sessionEntity.toDomain(pages)
        }
    }

    /**
     * Obtains a single document session by its unique ID alongside its child pages.
     * Falls back to the first page's processed image when the session has no thumbnail.
     */
    suspend fun getSessionWithPages(sessionId: Long): ScanSession? = withContext(Dispatchers.IO) {
        // An unknown id gives null rather than an exception, so callers must handle a missing
        // session.
        val sessionEntity = dao.getSessionById(sessionId) ?: return@withContext null
        val pages = dao.getPagesListForSession(sessionId).map { it.toDomain() }
        // The fallback is applied only to the returned model and is not saved, so the stored row
        // still has a null thumbnail.
        val thumbnailPath = sessionEntity.thumbnailPath ?: pages.firstOrNull()?.processedImagePath
        sessionEntity.copy(thumbnailPath = thumbnailPath).toDomain(pages)
    }

    /**
     * Creates a new empty document session entity entry.
     */
    suspend fun createSession(title: String, mode: CaptureMode): Long = withContext(Dispatchers.IO) {
        // The same timestamp is used for both createdAt and updatedAt, so a new session starts
        // with the two equal.
        val now = System.currentTimeMillis()
        // The arguments are positional, so their order must match the entity constructor. The
        // session starts with zero pages and no PDF, thumbnail or watermark, and its last argument
        // is the same "All" folder that updateSessionFolder uses for null.
        val entity = DocumentSessionEntity(
            0L,
            title,
            now,
            now,
            0,
            null,
            mode,
            false,
            null,
            null,
            false,
            "All"
        )
        // The value insertSession returns becomes the result, and duplicateSession, mergeSessions,
        // splitSession and importGalleryImages all use it as the new session id.
        dao.insertSession(entity)
    }

    /**
     * Renames the document session.
     */
    suspend fun updateSessionTitle(sessionId: Long, newTitle: String): Unit = withContext(Dispatchers.IO) {
        // This is a read-modify-write. If the id has no row, nothing is written and no error is
        // raised. The four setters below follow the same pattern.
        dao.getSessionById(sessionId)?.let { entity ->
            dao.updateSession(
                entity.copy(
                    title = newTitle,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Toggles document's favorite status.
     */
    suspend fun toggleFavorite(sessionId: Long): Unit = withContext(Dispatchers.IO) {
        // The flag is flipped from the value just read, so two toggles in a row bring it back to
        // where it started.
        dao.getSessionById(sessionId)?.let { entity ->
            dao.updateSession(
                entity.copy(
                    isFavorite = !entity.isFavorite,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Updates watermark string for the document session.
     */
    suspend fun updateWatermark(sessionId: Long, watermarkText: String): Unit = withContext(Dispatchers.IO) {
        dao.getSessionById(sessionId)?.let { entity ->
            dao.updateSession(
                entity.copy(
                    watermarkText = watermarkText,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Sets the protection flag on the session.
     */
    suspend fun updateProtection(sessionId: Long, isProtected: Boolean): Unit = withContext(Dispatchers.IO) {
        dao.getSessionById(sessionId)?.let { entity ->
            dao.updateSession(
                entity.copy(
                    isProtected = isProtected,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Saves/Updates exported PDF absolute storage path.
     */
    suspend fun updatePdfPath(sessionId: Long, pdfPath: String): Unit = withContext(Dispatchers.IO) {
        dao.getSessionById(sessionId)?.let { entity ->
            dao.updateSession(
                entity.copy(
                    pdfExportPath = pdfPath,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Categorizes session under a custom folder string.
     */
    suspend fun updateSessionFolder(sessionId: Long, folder: String?): Unit = withContext(Dispatchers.IO) {
        // This uses a single DAO call without reading the row first, and a null folder is stored
        // as "All".
        dao.updateSessionFolder(sessionId, folder ?: "All", System.currentTimeMillis())
    }

    /**
     * Deletes the session's image and PDF files on disk, then the session row.
     */
    suspend fun deleteSession(sessionId: Long): Unit = withContext(Dispatchers.IO) {
        // Collect images to unlink them on Disk local storage
        val pages = dao.getPagesListForSession(sessionId)
        // File.delete returns false instead of throwing when a file is missing, so pages whose
        // images are already gone do not stop the loop.
        pages.forEach { page ->
            File(page.rawImagePath).delete()
            File(page.processedImagePath).delete()
        }
        // The PDF path is read before the row is removed, because after deleteSessionById the path
        // could no longer be looked up.
        dao.getSessionById(sessionId)?.pdfExportPath?.let { File(it).delete() }
        // Files go first and the row goes last. If a delete fails partway, the row is still there
        // and still lists whatever paths it had.
        dao.deleteSessionById(sessionId)
    }

    // ===== PAGE OPERATIONS =====

    /**
     * Inserts added page scans. Also automatically synchronizes session page counts and cover thumbnails.
     */
    suspend fun addPage(sessionId: Long, page: DocumentPage): Long = withContext(Dispatchers.IO) {
        // The sessionId argument, not page.sessionId, decides which session the row joins, because
        // toEntity uses its parameter.
        val pageIdAdded = dao.insertPage(page.toEntity(sessionId))
        
        // Sync page count and cover thumbnail with the first page
        val session = dao.getSessionById(sessionId) ?: return@withContext pageIdAdded
        // The pages are read again after the insert, so pageCount includes the new page. For
        // example, a session with 2 pages becomes 3.
        val allPages = dao.getPagesListForSession(sessionId)
        dao.updateSession(
            session.copy(
                pageCount = allPages.size,
                updatedAt = System.currentTimeMillis(),
                thumbnailPath = allPages.firstOrNull()?.processedImagePath ?: page.processedImagePath
            )
        )
        // The returned value is the inserted page id. If the session row is missing, the page is
        // still inserted and no session fields change.
        pageIdAdded
    }

    /**
     * Commits edits (rotation, filtering, format changes) to individual pages.
     */
    suspend fun updatePage(page: DocumentPage): Unit = withContext(Dispatchers.IO) {
        // Editing a page does not change how many pages there are, so only updatedAt and the cover
        // are refreshed below, and pageCount stays the same.
        dao.updatePage(page.toEntity(page.sessionId))

        // Keep session thumbnail in sync with the first page
        val session = dao.getSessionById(page.sessionId) ?: return@withContext
        val allPages = dao.getPagesListForSession(page.sessionId)
        dao.updateSession(
            session.copy(
                updatedAt = System.currentTimeMillis(),
                thumbnailPath = allPages.firstOrNull()?.processedImagePath ?: session.thumbnailPath
            )
        )
    }

    /**
     * Rewrites the index ordering of pages to match the given order.
     */
    suspend fun reorderPages(sessionId: Long, orderedPages: List<DocumentPage>): Unit = withContext(Dispatchers.IO) {
        // Each page's pageIndex is set from its position in the list. For example, [C, A, B] is
        // stored as C=0, A=1, B=2, whatever indexes the pages had before.
        val adjustedEntities = orderedPages.mapIndexed { index, page ->
            page.toEntity(sessionId).copy(pageIndex = index)
        }
        dao.updatePages(adjustedEntities)

        // Update session cover if dragged first
        val session = dao.getSessionById(sessionId) ?: return@withContext
        // The cover comes from the first entry of the given list, not from a new read, so it
        // matches the order just written.
        dao.updateSession(
            session.copy(
                updatedAt = System.currentTimeMillis(),
                thumbnailPath = adjustedEntities.firstOrNull()?.processedImagePath ?: session.thumbnailPath
            )
        )
    }

    /**
     * Scans and removes any document sessions that have 0 pages,
     * including their exported pdf files.
     * @return number of sessions purged.
     */
    suspend fun deleteEmptySessions(): Int = withContext(Dispatchers.IO) {
        var count = 0
        // Each candidate is checked again against its actual page rows, so a session is deleted
        // only if it truly has no pages.
        val emptySessions = dao.getEmptySessions()
        emptySessions.forEach { session ->
            val pages = dao.getPagesListForSession(session.id)
            if (pages.isEmpty()) {
                // The PDF is deleted only if it exists, and the session row is removed either way.
                session.pdfExportPath?.let { File(it).takeIf { f -> f.exists() }?.delete() }
                dao.deleteSessionById(session.id)
                count++
            }
        }
        count
    }

    /**
     * Wipes unreferenced temporary scanner and image processing files.
     */
    suspend fun cleanupAbandonedTempFiles(): Unit = withContext(Dispatchers.IO) {
        try {
            // Stored raw paths are compared with file.absolutePath, and every copy method here
            // stores absolute paths, so a referenced file matches exactly.
            val activeRawPaths = dao.getAllRawImagePaths().toSet()
            
            // 1. Clear residual raw captures in scans/temp directory
            val tempDir = File(context.cacheDir, "scans/temp")
            // listFiles only looks one level deep and directories are skipped, so nested folders
            // are never touched.
            if (tempDir.exists() && tempDir.isDirectory) {
                tempDir.listFiles()?.forEach { file ->
                    if (file.isFile) {
                        val absPath = file.absolutePath
                        // Any file in the temp folder that no page row references is deleted,
                        // whatever its size.
                        if (!activeRawPaths.contains(absPath)) {
                            file.delete()
                        }
                    }
                }
            }
            
            // 2. Clean residual 0-byte leftovers in scans/documents folder
            val activeProcPaths = dao.getAllProcessedImagePaths().toSet()
            val activePdfPaths = dao.getAllPdfExportPaths().toSet()
            // In the documents folder only zero-byte files are removed. Files with content are
            // kept even if no row references them.
            val docsDir = File(context.filesDir, "scans/documents")
            if (docsDir.exists() && docsDir.isDirectory) {
                docsDir.listFiles()?.forEach { file ->
                    if (file.isFile && file.length() == 0L) {
                        val absPath = file.absolutePath
                        // A file is kept if either a processed image path or a PDF path refers to
                        // it.
                        if (!activeProcPaths.contains(absPath) && !activePdfPaths.contains(absPath)) {
                            file.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Cleanup failures are ignored
        }
    }

    /**
     * Purges and permanently deletes a single page.
     */
    suspend fun deletePage(pageId: Long, sessionId: Long): Unit = withContext(Dispatchers.IO) {
        // If the page id is unknown, nothing happens: no files are deleted and the session is left
        // as it is.
        dao.getPageById(pageId)?.let { entity ->
            // Unlink associated disk cache files
            File(entity.rawImagePath).delete()
            File(entity.processedImagePath).delete()
            
            // The row is deleted before the remaining pages are read, so the list below no longer
            // includes it.
            dao.deletePageById(pageId)
            
            // Reorder subsequent page indexes to prevent holes
            val remainingPages = dao.getPagesListForSession(sessionId)
            // If this was the last page, the whole session and its PDF are removed through
            // deleteSession.
            if (remainingPages.isEmpty()) {
                // If the document session is empty, delete the entire parent session
                deleteSession(sessionId)
            } else {
                // Indexes are packed again from 0. For example, if pages 0, 1 and 2 lose page 1,
                // the other two become 0 and 1.
                val reorderedPages = remainingPages.mapIndexed { index, pageEntity ->
                    pageEntity.copy(pageIndex = index)
                }
                dao.updatePages(reorderedPages)

                // Sync session count
                dao.getSessionById(sessionId)?.let { session ->
                    dao.updateSession(
                        session.copy(
                            pageCount = reorderedPages.size,
                            updatedAt = System.currentTimeMillis(),
                            thumbnailPath = reorderedPages.firstOrNull()?.processedImagePath
                        )
                    )
                }
            }
        }
    }

    /**
     * Clones a session, all its pages, and duplicates cached files as a copied document.
     */
    suspend fun duplicateSession(sessionId: Long): Long = withContext(Dispatchers.IO) {
        // A missing source returns -1 without creating a session.
        val source = getSessionWithPages(sessionId) ?: return@withContext -1L
        // The copy keeps the title with " (Copy)" added and the same capture mode. Watermark,
        // folder, favorite and protection are not carried over.
        val copyId = createSession("${source.title} (Copy)", source.captureMode)
        
        val docsDir = File(context.filesDir, "scans/documents")
        docsDir.mkdirs()
        val tempDir = File(context.cacheDir, "scans/temp")
        tempDir.mkdirs()

        // The file names combine the current millisecond with the loop index, so two pages copied
        // within the same millisecond still get different names.
        source.pages.forEachIndexed { index, page ->
            // Duplicate local files on disk under new names
            val copyRawFile = File(tempDir, "RAW_COPY_${System.currentTimeMillis()}_${index}.jpg")
            val copyProcessedFile = File(docsDir, "PAGE_COPY_${System.currentTimeMillis()}_${index}.jpg")
            
            // Copy files if they exist
            if (File(page.rawImagePath).exists()) {
                File(page.rawImagePath).copyTo(copyRawFile, overwrite = true)
            }
            // A source file that is missing is skipped. The new page row still gets the new path,
            // even though nothing was copied there.
            if (File(page.processedImagePath).exists()) {
                File(page.processedImagePath).copyTo(copyProcessedFile, overwrite = true)
            }
            
            // The id is reset to 0 so the insert creates a new row and does not overwrite the
            // source page.
            val duplicatedPage = page.copy(
                id = 0L, // reset ID for insertion
                sessionId = copyId,
                pageIndex = index,
                rawImagePath = copyRawFile.absolutePath,
                processedImagePath = copyProcessedFile.absolutePath
            )
            // Through addPage, pageCount and the cover of the copy are updated after each page is
            // added.
            addPage(copyId, duplicatedPage)
        }
        
        copyId
    }

    /**
     * Consolidates multiple distinct session files into a single document in correct order.
     */
    suspend fun mergeSessions(sessionIds: List<Long>, mergedTitle: String): Long = withContext(Dispatchers.IO) {
        // An empty list returns -1 and creates nothing.
        if (sessionIds.isEmpty()) return@withContext -1L

        val allSourcePages = mutableListOf<DocumentPage>()
        // Pages are merged in the order of sessionIds, and then in the order the DAO returns each
        // session's pages. An id that appears twice has its pages copied twice.
        sessionIds.forEach { id ->
            val sessionWithPages = getSessionWithPages(id)
            if (sessionWithPages != null) {
                // Pages whose processed image is missing or empty are dropped before any session
                // is created.
                sessionWithPages.pages.forEach { page ->
                    if (page.processedImageFile.exists() && page.processedImageFile.length() > 0) {
                        allSourcePages.add(page)
                    }
                }
            }
        }

        // If no usable page is left, -1 is returned and no empty merged session is left behind.
        if (allSourcePages.isEmpty()) return@withContext -1L

        // The merged session always uses DOCUMENT mode, whatever modes the source sessions had.
        // The source sessions are not deleted.
        val newSessionId = createSession(mergedTitle, CaptureMode.DOCUMENT)
        val documentsDir = File(context.filesDir, "scans/documents").apply { mkdirs() }
        val tempDir = File(context.cacheDir, "scans/temp").apply { mkdirs() }

        // The merged page's index comes from its position in the combined list, so indexes run
        // from 0 to n-1 across all sources.
        allSourcePages.forEachIndexed { index, sourcePage ->
            // Copy the page images into new files for the merged session
            val rawFile = File(tempDir, "RAW_MERGE_${System.currentTimeMillis()}_${index}.jpg")
            val processedFile = File(documentsDir, "PAGE_MERGE_${System.currentTimeMillis()}_${index}.jpg")

            // File copying
            if (File(sourcePage.rawImagePath).exists()) {
                File(sourcePage.rawImagePath).copyTo(rawFile, overwrite = true)
            }
            if (File(sourcePage.processedImagePath).exists()) {
                File(sourcePage.processedImagePath).copyTo(processedFile, overwrite = true)
            }

            // Crop, rotation, filter, format and recognized text are carried over, and only id,
            // session, index and file paths are replaced.
            val copiedPage = sourcePage.copy(
                id = 0,
                sessionId = newSessionId,
                pageIndex = index,
                rawImagePath = rawFile.absolutePath,
                processedImagePath = processedFile.absolutePath
            )
            addPage(newSessionId, copiedPage)
        }

        return@withContext newSessionId
    }

    /**
     * Divides a session into two isolated session components.
     * @param splitAfterPageIndex index specifying last page of first partition.
     */
    suspend fun splitSession(sessionId: Long, splitAfterPageIndex: Int): Pair<Long, Long> = withContext(Dispatchers.IO) {
        // An unknown session gives (-1, -1), and a session with fewer than two pages gives its own
        // id paired with -1. In both cases nothing is created.
        val session = getSessionWithPages(sessionId) ?: return@withContext Pair(-1L, -1L)
        if (session.pages.size < 2) return@withContext Pair(sessionId, -1L)
        
        // The index is clamped so that both parts always have at least one page. For 5 pages, 7
        // becomes 3 (pages 0–3 and page 4), and -1 becomes 0 (page 0 and pages 1–4).
        val safeSplitIndex = splitAfterPageIndex.coerceIn(0, session.pages.size - 2)
        // subList gives views of session.pages, which is fine because that list is not changed
        // while the loops below run.
        val firstPartPages = session.pages.subList(0, safeSplitIndex + 1)
        val secondPartPages = session.pages.subList(safeSplitIndex + 1, session.pages.size)
        
        // Both new sessions are created before any page is copied, and the original session and
        // its files are left in place.
        val firstId = createSession("${session.title}_Part1", session.captureMode)
        val secondId = createSession("${session.title}_Part2", session.captureMode)
        
        val docsDir = File(context.filesDir, "scans/documents")
        docsDir.mkdirs()
        val tempDir = File(context.cacheDir, "scans/temp")
        tempDir.mkdirs()
        
        // This loop and the next are the same except for the target session and the P1 or P2
        // file-name prefix. Each part's pages are indexed again from 0.
        firstPartPages.forEachIndexed { index, page ->
            val copyRawFile = File(tempDir, "RAW_P1_${System.currentTimeMillis()}_${index}.jpg")
            val copyProcessedFile = File(docsDir, "PAGE_P1_${System.currentTimeMillis()}_${index}.jpg")
            
            if (File(page.rawImagePath).exists()) {
                File(page.rawImagePath).copyTo(copyRawFile, overwrite = true)
            }
            if (File(page.processedImagePath).exists()) {
                File(page.processedImagePath).copyTo(copyProcessedFile, overwrite = true)
            }
            
            val duplicated = page.copy(
                id = 0L,
                sessionId = firstId,
                pageIndex = index,
                rawImagePath = copyRawFile.absolutePath,
                processedImagePath = copyProcessedFile.absolutePath
            )
            addPage(firstId, duplicated)
        }
        
        secondPartPages.forEachIndexed { index, page ->
            val copyRawFile = File(tempDir, "RAW_P2_${System.currentTimeMillis()}_${index}.jpg")
            val copyProcessedFile = File(docsDir, "PAGE_P2_${System.currentTimeMillis()}_${index}.jpg")
            
            if (File(page.rawImagePath).exists()) {
                File(page.rawImagePath).copyTo(copyRawFile, overwrite = true)
            }
            if (File(page.processedImagePath).exists()) {
                File(page.processedImagePath).copyTo(copyProcessedFile, overwrite = true)
            }
            
            val duplicated = page.copy(
                id = 0L,
                sessionId = secondId,
                pageIndex = index,
                rawImagePath = copyRawFile.absolutePath,
                processedImagePath = copyProcessedFile.absolutePath
            )
            addPage(secondId, duplicated)
        }
        
        // The first element holds the first pages up to the split point, and the second holds the
        // rest.
        Pair(firstId, secondId)
    }

    /**
     * Converts multiple standard gallery images into a fresh local session.
     */
    suspend fun importGalleryImages(uris: List<Uri>): Long = withContext(Dispatchers.IO) {
        // An empty list returns -1 and creates nothing.
        if (uris.isEmpty()) return@withContext -1L

        val tempDir = File(context.cacheDir, "scans/temp").apply { mkdirs() }
        val documentsDir = File(context.filesDir, "scans/documents").apply { mkdirs() }
        // One detector is created per call and shared by all the images in the batch.
        val detector = DocumentDetector()
        val processedPages = mutableListOf<DocumentPage>()

        uris.forEachIndexed { index, uri ->
            var rawFile: File? = null
            var processedFile: File? = null
            try {
                // A null stream or a bitmap that cannot be decoded skips this image without
                // writing any files.
                val bitmap = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                } ?: return@forEachIndexed

                // 1. Save raw
                rawFile = File(tempDir, "RAW_IMPORT_${System.currentTimeMillis()}_${index}.jpg")
                // The raw capture is saved as JPEG at quality 92, before detection, so it keeps
                // the image as it was imported.
                rawFile.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                }

                // 2. Detect quad
                val detectionResult = detector.analyzeFrame(bitmap)
                // The detected quadrilateral is scaled using the bitmap's width and height before
                // warping, and this scaled quad is what gets stored as the page's crop.
                val scaledQuad = detectionResult.quad.scaled(bitmap.width.toFloat(), bitmap.height.toFloat())

                // 3. Warp
                val warpedBitmap = HomographyWarp.warpQuadrilateral(bitmap, scaledQuad)

                // 4. Default filter (MAGIC_COLOR)
                val processedBitmap = ImageEnhancementPipeline.applyFilter(warpedBitmap, ColorFilterType.MAGIC_COLOR)

                // 5. Save processed
                processedFile = File(documentsDir, "PAGE_IMPORT_${System.currentTimeMillis()}_${index}.jpg")
                // The processed image is saved as JPEG at quality 90.
                processedFile.outputStream().use { out ->
                    processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }

                // If the output is empty or missing, the page is left out and both of its files
                // are deleted.
                if (processedFile.exists() && processedFile.length() > 0) {
                    // processedPages.size is used as the index, so skipped images leave no gaps.
                    // The session id of 0 is a placeholder that gets replaced when the pages are
                    // saved.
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
                // The vars are set only once each file is created, so this cleanup removes exactly
                // the files written before the failure.
                processedFile?.delete()
            }
        }

        // The session is created only after at least one image has worked, so a batch that fails
        // completely leaves no empty session.
        if (processedPages.isEmpty()) return@withContext -1L

        // Locale.US keeps the timestamp digits and separators the same whatever the device locale
        // is.
        val dateStr = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date())
        val sessionId = createSession("Imported_$dateStr", CaptureMode.DOCUMENT)

        // Pages are inserted in import order. addPage updates pageCount and the cover after each
        // one.
        processedPages.forEachIndexed { index, page ->
            val pageWithSession = page.copy(sessionId = sessionId, pageIndex = index)
            addPage(sessionId, pageWithSession)
        }

        return@withContext sessionId
    }

    // ===== MAPPING UTILS =====

    private fun DocumentSessionEntity.toDomain(pages: List<DocumentPage> = emptyList()): ScanSession {
        // pages defaults to an empty list, so a caller that does not load pages gets a session
        // with no pages even when pageCount is above zero.
        return ScanSession(
            id = id,
            title = title,
            createdAt = createdAt,
            updatedAt = updatedAt,
            pageCount = pageCount,
            pdfExportPath = pdfExportPath,
            captureMode = captureMode,
            isFavorite = isFavorite,
            thumbnailPath = thumbnailPath,
            watermarkText = watermarkText,
            isProtected = isProtected,
            folder = folder,
            pages = pages
        )
    }

    /**
     * The crop string is parsed back into a Quadrilateral, so a malformed value gives the default
     * quad instead of an error.
     */
    private fun DocumentPageEntity.toDomain(): DocumentPage {
        return DocumentPage(
            id = id,
            sessionId = sessionId,
            pageIndex = pageIndex,
            rawImagePath = rawImagePath,
            processedImagePath = processedImagePath,
            cropQuad = parseCoordinates(cropCoordinates),
            rotationDegrees = rotationDegrees,
            filterType = filterType,
            pageFormat = pageFormat,
            recognizedText = recognizedText
        )
    }

    /**
     * The explicit sessionId overrides the page's own value. This lets import pages built with a
     * placeholder of 0 be attached to their real session.
     */
    private fun DocumentPage.toEntity(sessionId: Long): DocumentPageEntity {
        return DocumentPageEntity(
            id = id,
            sessionId = sessionId,
            pageIndex = pageIndex,
            rawImagePath = rawImagePath,
            processedImagePath = processedImagePath,
            cropCoordinates = serializeCoordinates(cropQuad),
            rotationDegrees = rotationDegrees,
            filterType = filterType,
            pageFormat = pageFormat,
            recognizedText = recognizedText
        )
    }

    companion object {
        /**
         * Corners are written in the order top-left, top-right, bottom-right, bottom-left, as
         * eight comma-separated numbers, for example "0.0,0.0,1.0,0.0,1.0,1.0,0.0,1.0".
         * parseCoordinates reads them back in the same order.
         */
        fun serializeCoordinates(quad: Quadrilateral): String {
            return "${quad.topLeft.x},${quad.topLeft.y},${quad.topRight.x},${quad.topRight.y}," +
                   "${quad.bottomRight.x},${quad.bottomRight.y},${quad.bottomLeft.x},${quad.bottomLeft.y}"
        }

        fun parseCoordinates(str: String): Quadrilateral {
            // mapNotNull drops pieces that are not numbers, so a bad piece shifts the numbers
            // after it to earlier positions rather than leaving a gap.
            val parts = str.split(",").mapNotNull { it.trim().toFloatOrNull() }
            // Only the first eight numbers are used, and any extra ones are ignored.
            return if (parts.size >= 8) {
                Quadrilateral(
                    ScanPoint(parts[0], parts[1]),
                    ScanPoint(parts[2], parts[3]),
                    ScanPoint(parts[4], parts[5]),
                    ScanPoint(parts[6], parts[7])
                )
            } else {
                // A string with fewer than eight numbers falls back to this default quad, built
                // from the given bounds.
                Quadrilateral.defaultFromBounds(1000f, 1400f)
            }
        }
    }
}
