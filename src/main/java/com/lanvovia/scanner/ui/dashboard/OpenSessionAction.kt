/*
 * A click handler that opens the editor with the session id. If pageCount is zero or negative, it
 * shows a short toast and does not navigate.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.data.model.ScanSession

internal class OpenSessionAction(
    private val session: ScanSession,
    private val context: Context,
    private val onNavigateToEditor: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // For example, pageCount 0 gives the toast and pageCount 1 navigates.
        if (session.pageCount <= 0) {
            Toast.makeText(
                context,
                "This document has 0 pages and cannot be opened. Delete it to clean up.",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            onNavigateToEditor(session.id)
        }
    }
}
