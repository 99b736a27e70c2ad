/*
 * Draws a white close icon that screen readers announce as "Exit to library"; whatever wraps it
 * must handle taps.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ExitToLibraryIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Exit to library",
        tint = Color.White
    )
}
