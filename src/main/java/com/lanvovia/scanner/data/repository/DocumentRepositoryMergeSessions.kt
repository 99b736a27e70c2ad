package com.lanvovia.scanner.data.repository

import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage

import java.io.File

import kotlin.io.copyTo

internal suspend fun DocumentRepository.mergeSessionsBlock(sessionIds: List<Long>, mergedTitle: String): Long {
    if (sessionIds.isEmpty()) return -1L

    val allSourcePages = mutableListOf<DocumentPage>()
    // Pages keep the order of sessionIds, then each session's own page order. Unknown ids and
    // pages with a missing or empty processed image are dropped.
    sessionIds.forEach { id ->
        val sessionWithPages = getSessionWithPages(id)
        if (sessionWithPages != null) {
            sessionWithPages.pages.forEach { page ->
                if (page.processedImageFile.exists() && page.processedImageFile.length() > 0) {
                    allSourcePages.add(page)
                }
            }
        }
    }

    if (allSourcePages.isEmpty()) return -1L

    // Creating the session after filtering means nothing mergeable returns -1 without a new
    // session.
    val newSessionId = createSession(mergedTitle, CaptureMode.DOCUMENT)
    val documentsDir = File(context.filesDir, "scans/documents").apply { mkdirs() }
    val tempDir = File(context.cacheDir, "scans/temp").apply { mkdirs() }

    allSourcePages.forEachIndexed { index, sourcePage ->
        // Copy the page images into new files for the merged session
        val rawFile = File(tempDir, "RAW_MERGE_${System.currentTimeMillis()}_${index}.jpg")
        // The index keeps names distinct when several copies fall in the same millisecond.
        val processedFile = File(documentsDir, "PAGE_MERGE_${System.currentTimeMillis()}_${index}.jpg")

        // File copying
        if (File(sourcePage.rawImagePath).exists()) {
            File(sourcePage.rawImagePath).copyTo(rawFile, overwrite = true)
        }
        if (File(sourcePage.processedImagePath).exists()) {
            File(sourcePage.processedImagePath).copyTo(processedFile, overwrite = true)
        }

        // Resetting id to 0 and switching sessionId makes this a separate page row. All other page
        // fields carry over.
        val copiedPage = sourcePage.copy(
            id = 0,
            sessionId = newSessionId,
            pageIndex = index,
            rawImagePath = rawFile.absolutePath,
            processedImagePath = processedFile.absolutePath
        )
        addPage(newSessionId, copiedPage)
    }

    return newSessionId
}
