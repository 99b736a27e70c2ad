/*
 * Zero-argument callback that passes the document title and the AI analysis's draft email to
 * shareEmailIntent when invoked.
 */
package com.lanvovia.scanner.ui.tools

import android.content.Context
import com.lanvovia.scanner.engine.ai.DocumentAiAnalysis

internal class ShareDraftEmailAction(
    private val context: Context,
    private val documentTitle: String,
    private val aiAnalysis: DocumentAiAnalysis,
) : () -> Unit {
    override fun invoke() {
        shareEmailIntent(context, documentTitle, aiAnalysis.draftEmail)
    }
}
