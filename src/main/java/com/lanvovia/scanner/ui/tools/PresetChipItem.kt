/*
 * Draws one rounded preset label that, when tapped, writes its own text into the shared watermark
 * text state. It also reads that same state to choose its colours, so a tap recomposes every chip
 * reading it: the chosen chip turns blue and bold, and any chip that matched before turns grey
 * again.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single tappable preset chip. Highlighted when [watermarkText] matches
 * the chip label (case-insensitive).
 */
@Composable
fun PresetChipItem(
    item: String,
    watermarkText: MutableState<String>
) {
    // The match ignores case, so typing "draft" into the text field also highlights the DRAFT
    // chip.
    val selected = watermarkText.value.equals(item, ignoreCase = true)
    val bg = if (selected) Color(0xFF3B82F6) else Color(0xFFF1F5F9)
    val fg = if (selected) Color.White else Color(0xFF334155)

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable { watermarkText.value = item }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = item,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
