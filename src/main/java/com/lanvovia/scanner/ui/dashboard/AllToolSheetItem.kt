/*
 * Immutable data for one internal dashboard tool entry: title, description, icon, two colours and
 * a click callback, with requiresPro false unless the caller sets it.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AllToolSheetItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val containerColor: Color,
    val iconColor: Color,
    val requiresPro: Boolean = false,
    val onClick: () -> Unit
)
