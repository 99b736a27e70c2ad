/*
 * Draws the settings back arrow in the TextCharcoal tint, auto-mirrored for right-to-left layouts
 * and labelled "Back".
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.ui.theme.TextCharcoal

@Composable
internal fun SettingsBackIcon() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextCharcoal) }
