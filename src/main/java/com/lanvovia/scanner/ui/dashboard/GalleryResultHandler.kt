/*
 * Callback passing the received session id unchanged to the editor navigation.
 */
package com.lanvovia.scanner.ui.dashboard

internal class GalleryResultHandler(private val onNavigateToEditor: (Long) -> Unit) : (Long) -> Unit {
    override fun invoke(sessionId: Long) {
        onNavigateToEditor(sessionId)
    }
}
