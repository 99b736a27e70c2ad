/*
 * Draws two stateless pickers for the editor: a horizontal tray of color-filter chips and a dialog
 * that lists page formats with radio buttons. Neither keeps its own selection. The caller passes
 * in the current value and gets each tapped choice through a callback. The highlight only moves
 * once the caller passes the new value back in. Options come from the enum's values(), so every
 * constant is shown in declaration order.
 */
package com.lanvovia.scanner.ui.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.ui.theme.Slate400
import com.lanvovia.scanner.ui.theme.Slate800
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Teal400
import com.lanvovia.scanner.ui.theme.Teal500

/**
 * Each chip compares itself to selectedFilter by equality, and that one result sets its
 * background, text color and weight. The matching chip gets a teal tint at 25% alpha with bold
 * text; every other chip gets a Slate800 fill with normal text.
 */
@Composable
fun FilterSelectionTray(
    selectedFilter: ColorFilterType,
    onFilterSelected: (ColorFilterType) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Slate900)
            .padding(vertical = 12.dp)
    ) {
        // Center arrangement centers the chips when they fit the width. When they don't fit, the
        // row scrolls, with 16dp of padding at each end.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            items(ColorFilterType.values()) { filter ->
                val isSelected = filter == selectedFilter
                // Outer padding comes first, so the 6dp gap lies outside the tap area. Clipping
                // comes before the background and click, so both the fill and the ripple are
                // rounded. The inner padding comes last, so it still counts as part of the touch
                // target.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) Teal500.copy(alpha = 0.25f) else Slate800)
                        .clickable { onFilterSelected(filter) }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = filter.displayName,
                        color = if (isSelected) Teal400 else Slate400,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

@Composable
fun PageResizeDialog(
    currentFormat: PageFormat,
    onFormatSelected: (PageFormat) -> Unit,
    onDismiss: () -> Unit
) {
    // A tap outside the dialog or a back press calls onDismiss, the same as the confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Select Output Page Format", color = Color.White) },
        text = {
            Column {
                // The row and its radio button both call onFormatSelected, so tapping the label
                // gives the same result as tapping the button. Choosing a format does not close
                // the dialog.
                PageFormat.values().forEach { format ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onFormatSelected(format) }
                            .padding(vertical = 8.dp)
                    ) {
                        RadioButton(
                            selected = (format == currentFormat),
                            onClick = { onFormatSelected(format) },
                            colors = RadioButtonDefaults.colors(selectedColor = Teal500)
                        )
                        Text(
                            text = format.displayName,
                            color = Color.White,
                            modifier = Modifier.padding(start = 12.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // This button only dismisses, because each format has already been reported on tap
                // and there is no pending choice to commit.
                Text("Confirm Format", color = Teal500)
            }
        },
        containerColor = Slate900
    )
}
