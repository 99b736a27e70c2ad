/*
 * Renders the fixed "Settings" heading in TextCharcoal at 19sp bold, one size above the reorder
 * title's 18sp.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.ui.theme.TextCharcoal

@Composable
internal fun SettingsTitle() { Text("Settings", color = TextCharcoal, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
