/*
 * Renders the fixed heading "Reorder Pages" in white at 18sp semibold. It takes no parameters, so
 * the text never changes.
 */
package com.lanvovia.scanner.ui.reorder

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ReorderPagesTitle() { Text("Reorder Pages", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
