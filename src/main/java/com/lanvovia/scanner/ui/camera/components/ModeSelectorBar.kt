/*
 * Draws a horizontal strip of tappable labels, one for each capture mode, and reports taps to the
 * caller. It keeps no selection of its own, so the highlight moves only when the caller passes a
 * new currentMode.
 */
package com.lanvovia.scanner.ui.camera.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400

/** One chip per capture mode, the current one highlighted; scrolls sideways on narrow screens. */
@Composable
fun ModeSelectorBar(
    currentMode: CaptureMode,
    onModeSelected: (CaptureMode) -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding comes after the scroll modifier, so the 12 dp side padding scrolls along with the
    // chips instead of staying fixed at the edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Slate950.copy(alpha = 0.85f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The chips follow the enum's declaration order, so a new CaptureMode gets a chip in that
        // position with no change here.
        CaptureMode.entries.forEach { mode ->
            val selected = mode == currentMode
            // Clip comes before background and clickable, so both the teal fill and the touch
            // ripple follow the 16 dp rounded shape.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) Teal400 else Color.Transparent)
                    .clickable { onModeSelected(mode) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // Dark text sits on the teal fill of the selected mode, and white text on the
                // bar's translucent dark background otherwise.
                Text(
                    text = mode.displayName,
                    color = if (selected) Slate950 else Color.White,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}
