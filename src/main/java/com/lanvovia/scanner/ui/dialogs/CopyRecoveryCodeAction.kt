/*
 * Copies the recovery code to the system clipboard as plain text, then shows a short toast
 * confirming the copy.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.widget.Toast

internal class CopyRecoveryCodeAction(
    private val context: Context,
    private val recoveryCode: String,
) : () -> Unit {
    override fun invoke() {
        // getSystemService may return null; in that case setPrimaryClip is skipped, but the toast
        // still shows.
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The first argument is the clip's user-visible label, not its content.
        val clip = ClipData.newPlainText("ScanMatrix recovery code", recoveryCode)
        // Flag the clip as sensitive so the system hides it in clipboard previews
        clip.description.extras =
            PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(context, "Recovery code copied", Toast.LENGTH_SHORT).show()
    }
}
