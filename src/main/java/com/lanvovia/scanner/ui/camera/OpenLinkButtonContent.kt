/*
 * Fills a button's row with an 18 dp browser icon and a bold "Open Link" label, laid out the same
 * way as the copy button content.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.OpenLinkButtonContent() {
    // The icon has no description, so screen readers announce only the "Open Link" text.
    Icon(Icons.Default.OpenInBrowser, null, modifier = Modifier.size(18.dp))
    Text("Open Link", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.SemiBold)
}
