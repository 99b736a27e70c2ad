/*
 * Fills a button's row with a bold "Scan Next" label alone, without the leading icon the copy and
 * open-link contents have.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ScanNextButtonContent() {
    Text("Scan Next", fontWeight = FontWeight.SemiBold)
}
