/*
 * Reads the text state when invoked and passes it with the document title to exportTextFile, so
 * the latest edits are exported.
 */
package com.lanvovia.scanner.ui.tools

import android.content.Context

internal class ExportTextAction(
    private val context: Context,
    private val documentTitle: String,
    private val textContent: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        exportTextFile(context, documentTitle, textContent.value)
    }
}
