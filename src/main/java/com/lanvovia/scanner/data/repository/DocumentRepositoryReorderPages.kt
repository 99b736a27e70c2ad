package com.lanvovia.scanner.data.repository

import com.lanvovia.scanner.data.model.DocumentPage

// Stores the pages with their new order and refreshes the session's timestamp and thumbnail.
internal suspend fun DocumentRepository.reorderPages(
    orderedPages: List<DocumentPage>,
    sessionId: Long
) {
    // Positions in the list become orderIndex values, so three pages are stored as 0, 1 and 2.
    val pageEntities = orderedPages.mapIndexed { index, page ->
        page.copy(orderIndex = index).toEntity(sessionId)
    }
    dao.updatePages(pageEntities)

    // If the session row is missing, the pages stay saved but the timestamp and thumbnail are not
    // updated.
    val existing = dao.getSessionById(sessionId) ?: return
    val updated = existing.copy(
        updatedEpochMs = System.currentTimeMillis(),
        thumbnailPath = orderedPages.firstOrNull()?.
            processedImagePath ?: existing.thumbnailPath
    )
    dao.updateSession(updated)
}
