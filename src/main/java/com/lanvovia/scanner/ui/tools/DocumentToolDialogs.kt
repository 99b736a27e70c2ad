/*
 * Two alert dialogs for document tools. Neither dialog closes itself after its action, so the
 * caller must take it out of composition. The compression dialog lists each CompressionPreset
 * entry as a row, and a tap calls onCompress at once; there is no confirm button. The merge dialog
 * keeps the ticked session ids in the order they were ticked, plus an editable title. Merge stays
 * disabled until at least two documents are ticked. Both values are remembered, so they reset each
 * time the dialog enters composition again.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.CompressionPreset
import com.lanvovia.scanner.data.model.ScanSession

/** Chooses the compression level for one document; the document is compressed on a tap. */
@Composable
fun CompressionPresetDialog(
    sessionTitle: String,
    onDismiss: () -> Unit,
    onCompress: (CompressionPreset) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Compress \"$sessionTitle\"") },
        text = {
            Column {
                // One row per enum entry, in declaration order. The 48dp minimum height keeps each
                // row large enough to tap.
                CompressionPreset.entries.forEach { preset ->
                    Column(modifier = Modifier.fillMaxWidth().clickable { onCompress(preset) }.heightIn(min = 48.dp)) {
                        Text(preset.displayName, fontWeight = FontWeight.SemiBold)
                        Text(preset.subtitle, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Chooses the documents to merge, in the order they are ticked, and the merged document's title.
 */
@Composable
fun MergeDocumentsDialog(
    sessions: List<ScanSession>,
    onDismiss: () -> Unit,
    onMerge: (List<Long>, String) -> Unit
) {
    // Ids stay in the order they were ticked, and that becomes the merge order. Ticking B then A
    // gives [B, A]. Unticking B and ticking it again gives [A, B], because a re-tick appends to
    // the end.
    val selectedIds = remember { mutableStateListOf<Long>() }
    val title = remember { mutableStateOf("Merged Document") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Merge Documents") },
        text = {
            Column {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Keying on the id keeps each row tied to its session if the list changes
                    // around it.
                    items(sessions, key = { it.id }) { session ->
                        val checked = session.id in selectedIds
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // checked was read when the row was composed. The list is snapshot
                                // state, so the row recomposes after each change and the next tap
                                // sees the new value.
                                if (checked) selectedIds.remove(session.id) else selectedIds.add(session.id)
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onCheckedChange makes the checkbox display only. The row's
                            // clickable handles the toggle, so a tap anywhere on the row flips it.
                            Checkbox(checked = checked, onCheckedChange = null)
                            Text("${session.title} (${session.pageCount} pages)")
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onMerge(selectedIds.toList(), title.value.trim()) }, enabled = selectedIds.size >= 2) {
                // The merge call sends a copy of the ids and the trimmed title. A title of spaces
                // arrives as an empty string, and the caller must deal with that.
                Text("Merge")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
