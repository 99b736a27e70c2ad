/*
 * Copies the draft email from the AI analysis to the system clipboard as plain text, then shows a
 * short confirmation toast.
 */
package com.lanvovia.scanner.ui.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.engine.ai.DocumentAiAnalysis

internal class CopyDraftEmailAction(
    private val context: Context,
    private val aiAnalysis: DocumentAiAnalysis,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces the current primary clip, and the label only describes the clip.
        clipboard.setPrimaryClip(ClipData.newPlainText("Draft Email", aiAnalysis.draftEmail))
        Toast.makeText(context, "Draft email copied!", Toast.LENGTH_SHORT).show()
    }
}
