/*
 * Copies the shared Compose text state to the clipboard and confirms with a toast. The value is
 * read when the action is invoked, so any edits made through that state are copied.
 */
package com.lanvovia.scanner.ui.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyTextAction(
    private val context: Context,
    private val textContent: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Scanned Text", textContent.value))
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
