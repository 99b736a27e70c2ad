/*
 * Public data for a dashboard tool entry with the same fields as AllToolSheetItem but no
 * description; requiresPro defaults to false.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class QuickToolItem(
    val title: String,
    val icon: ImageVector,
    val containerColor: Color,
    val iconColor: Color,
    val requiresPro: Boolean = false,
    val onClick: () -> Unit
)
