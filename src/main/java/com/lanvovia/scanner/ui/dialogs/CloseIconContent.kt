/*
 * Close icon composable tinted with the scheme's onSurfaceVariant color and labeled "Close" for
 * accessibility services.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class CloseIconContent(
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // The tint comes from the color scheme that the caller passes in.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = colors.onSurfaceVariant,
        )
    }
}
