/*
 * Forwards a session id unchanged to the editor navigation callback.
 */
package com.lanvovia.scanner.ui.dashboard

internal class NavigateToEditorHandler(private val onNavigateToEditor: (Long) -> Unit) : (Long) -> Unit {
    override fun invoke(id: Long) {
        onNavigateToEditor(id)
    }
}
