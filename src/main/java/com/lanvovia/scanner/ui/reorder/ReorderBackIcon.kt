/*
 * Draws a white back arrow for the reorder UI, auto-mirrored for right-to-left layouts and
 * labelled "Back" for accessibility services.
 */
package com.lanvovia.scanner.ui.reorder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ReorderBackIcon() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
