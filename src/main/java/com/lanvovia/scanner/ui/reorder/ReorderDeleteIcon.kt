/*
 * Draws the delete icon in the theme's Rose500 tint, with "Delete" as the description read by
 * screen readers.
 */
package com.lanvovia.scanner.ui.reorder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.ui.theme.Rose500

@Composable
internal fun ReorderDeleteIcon() { Icon(Icons.Default.Delete, "Delete", tint = Rose500) }
