/*
 * Draws a white photo-library icon that screen readers announce as "Import from gallery"; whatever
 * wraps it must handle taps.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ImportFromGalleryIcon() {
    Icon(
        imageVector = Icons.Default.PhotoLibrary,
        contentDescription = "Import from gallery",
        tint = Color.White
    )
}
