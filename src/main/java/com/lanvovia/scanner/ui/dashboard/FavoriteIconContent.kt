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

internal class FavoriteIconContent(
    private val session: ScanSession,
) {
    @Composable
    fun Content() {
        // Icon and tint both follow isFavorite: a filled star in a fixed color, or an outline star
        // in TextSlateLight. The description stays "Favorite" in both states.
        Icon(
            imageVector = if (session.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = "Favorite",
            modifier = Modifier.size(20.dp),
            tint = if (session.isFavorite) Color(0xFFF59E0B) else TextSlateLight,
        )
    }
}
