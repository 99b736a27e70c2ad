/*
 * Shows a small bold badge text: a starred PRO label for pro users, otherwise the caller-supplied
 * free-capacity text.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProBadgeLabel(
    isPro: Boolean,
    freeCapacityLabel: String,
) {
    // The free label arrives already formatted, so this composable shows it unchanged and does no
    // counting itself.
    val label = if (isPro) "★ PRO" else freeCapacityLabel
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 15.sp,
    )
}
