/*
 * Labels the protection menu item with the action to take: "Unprotect" for a protected session and
 * "Protect" otherwise.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.data.model.ScanSession

internal class VeloDocumentProtectionLabel(private val session: ScanSession) {
    @Composable
    operator fun invoke() = Text(if (session.isProtected) "Unprotect" else "Protect")
}
