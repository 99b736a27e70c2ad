/*
 * Shows a rename dialog whose text field edits a local copy of the title. Save is enabled only for
 * a non-blank title and passes it on trimmed. Cancel and outside taps both call onDismiss.
 */
package com.lanvovia.scanner.ui.editor.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.lanvovia.scanner.ui.theme.Slate400
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Teal500

/**
 * Edits the document title; Save hands the new title on, Cancel or a tap outside dismisses.
 */
@Composable
fun DocumentTitleDialog(
    currentTitle: String,
    onTitleChange: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered without a key, so the field is seeded once from currentTitle. A later change to
    // currentTitle while the dialog stays open does not reset it.
    var title by remember { mutableStateOf(currentTitle) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename Document", color = Color.White) },
        text = {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                singleLine = true,
                label = { Text("Title") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White
                )
            )
        },
        confirmButton = {
            TextButton(onClick = { onTitleChange(title.trim()) }, enabled = title.isNotBlank()) {
                // Saving "  Invoices " passes "Invoices". A title of only spaces keeps the button
                // disabled.
                Text("Save", color = Teal500)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Slate400)
            }
        },
        containerColor = Slate900
    )
}
