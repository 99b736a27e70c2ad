/*
 * Fills a button's row with an 18 dp copy icon followed by a bold "Copy" label.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be called inside a Row content slot, such as a
 * button's.
 */
@Composable
fun RowScope.CopyButtonContent() {
    // The icon has no content description because the label beside it already names the action for
    // screen readers.
    Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    Text("Copy", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.SemiBold)
}
