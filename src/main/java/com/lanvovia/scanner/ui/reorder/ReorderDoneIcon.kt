/*
 * Draws a check-mark icon tinted Teal500 from the theme, described as "Done" to accessibility
 * services.
 */
package com.lanvovia.scanner.ui.reorder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.ui.theme.Teal500

@Composable
internal fun ReorderDoneIcon() { Icon(Icons.Default.Check, "Done", tint = Teal500) }
