/*
 * Passes the current text to the save callback, shows a confirmation toast, and calls onDismiss
 * last, so the text is saved before the caller closes.
 */
package com.lanvovia.scanner.ui.tools

import android.content.Context
import android.widget.Toast

internal class SaveTextAction(
    private val onSaveText: (String) -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val textContent: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSaveText(textContent.value)
        Toast.makeText(context, "Searchable text saved to document", Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
