/*
 * Draws a 20 dp star for a scan session. The star is filled and amber when the session is a
 * favorite, and outlined in TextSlateLight when it is not.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.theme.TextSlateLight

internal class VeloDocumentFavoriteIcon(private val session: ScanSession) {
    /**
     * The icon shape and the tint both test the same isFavorite flag, so they always switch
     * together.
     */
    @Composable
    operator fun invoke() = Icon(
        imageVector = if (session.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = "Favorite",
        modifier = Modifier.size(20.dp),
        tint = if (session.isFavorite) Color(0xFFF59E0B) else TextSlateLight
    )
}
