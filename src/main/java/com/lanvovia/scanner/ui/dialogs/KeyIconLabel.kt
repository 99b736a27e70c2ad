/*
 * Draws the content of a row that toggles key entry: a small key icon, a 6 dp gap, then a label.
 * The label reads the shared showKeyInput state, so the wording changes on recomposition whenever
 * that flag flips.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class KeyIconLabel(
    private val showKeyInput: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.Key,
            null, Modifier.size(14.dp), tint = Color(0xFF94A3B8))
        Spacer(Modifier.width(6.dp))
        // When showKeyInput is true the label offers to hide key activation, and when false it
        // offers key entry. The icon and the text use the same grey tint.
        Text(
            text = if (showKeyInput.value) "Hide Key Activation" else "Have a Pro License Key? Enter Key",
            color = Color(0xFF94A3B8),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
