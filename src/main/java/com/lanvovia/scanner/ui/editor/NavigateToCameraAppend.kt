/*
 * Returns a callback that opens the camera to append pages to this session.
 */
package com.lanvovia.scanner.ui.editor

internal fun NavigateToCameraAppend(
    onNavigateToCameraAppend: (Long) -> Unit,
    sessionId: Long
): () -> Unit {
    return {
        onNavigateToCameraAppend(sessionId)
    }
}
