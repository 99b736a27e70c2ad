/*
 * Returns a callback that opens crop for the current page and session, and does nothing when no
 * page is current.
 */
package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.DocumentPage

internal fun NavigateToCrop(
    currentPage: DocumentPage?,
    onNavigateToCrop: (Long, Long) -> Unit,
    sessionId: Long
): () -> Unit {
    return {
        currentPage?.let { onNavigateToCrop(it.id, sessionId) }
    }
}
