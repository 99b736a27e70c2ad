/*
 * Picks the icon for the protection menu action. It shows LockOpen when the session is already
 * protected and Lock when it is not.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.data.model.ScanSession

internal class VeloDocumentProtectionIcon(private val session: ScanSession) {
    /**
     * Because contentDescription is null, accessibility services announce nothing for this icon by
     * itself.
     */
    @Composable
    operator fun invoke() = Icon(
        imageVector = if (session.isProtected) Icons.Default.LockOpen else Icons.Default.Lock,
        contentDescription = null
    )
}
