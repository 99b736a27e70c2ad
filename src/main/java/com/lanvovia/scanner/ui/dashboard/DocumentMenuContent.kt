/*
 * Builds the entries of a document card's overflow menu as a composable extension on ColumnScope,
 * so it has to be called from inside a column-shaped content lambda such as a dropdown menu's.
 * Each entry's click handler first sets the shared menuExpanded state to false, which closes the
 * menu, and then runs that entry's callback. The protection entry gets its label and icon from
 * objects built from the session. Every other entry uses fixed text and a Material icon. Delete is
 * always emitted last and is tinted with VeloDanger.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrandingWatermark
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.theme.VeloDanger

/** Overflow menu items of a document card; only Delete is offered for an invalid empty document. */
internal class DocumentMenuContent(
    private val isInvalidEmpty: Boolean,
    private val onRename: () -> Unit,
    private val onDuplicate: () -> Unit,
    private val onWatermark: () -> Unit,
    private val onCompress: () -> Unit,
    private val onToggleProtection: () -> Unit,
    private val onMoveFolder: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
    private val session: ScanSession,
) {
    /**
     * Entries render top to bottom in the order they are called here: Rename, Duplicate, Add
     * Watermark, Compress, protection, Move to Folder, then Delete.
     */
    @Composable
    fun ColumnScope.Content() {
        // Skipping this block also skips its remember calls. When isInvalidEmpty becomes true,
        // those remembered wrappers leave the composition and are rebuilt if the block returns.
        if (!isInvalidEmpty) {
            // The wrapper is keyed on onRename alone, so it is recreated only when that callback
            // changes and otherwise keeps the same identity across recompositions.
            val onRenameClick = remember(onRename) { { menuExpanded.value = false; onRename() } }
            DropdownMenuItem(
                text = { Text("Rename", fontSize = 14.sp) },
                onClick = onRenameClick,
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = "Rename") },
            )
            // This uses the same close-then-run wrapper as Rename, keyed on its own callback.
            val onDuplicateClick = remember(onDuplicate) { { menuExpanded.value = false; onDuplicate() } }
            DropdownMenuItem(
                text = { Text("Duplicate", fontSize = 14.sp) },
                onClick = onDuplicateClick,
                leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = "Duplicate") },
            )
            val onWatermarkClick = remember(onWatermark) { { menuExpanded.value = false; onWatermark() } }
            DropdownMenuItem(
                text = { Text("Add Watermark", fontSize = 14.sp) },
                onClick = onWatermarkClick,
                leadingIcon = { Icon(Icons.Default.BrandingWatermark, contentDescription = "Add Watermark") },
            )
            val onCompressClick = remember(onCompress) { { menuExpanded.value = false; onCompress() } }
            DropdownMenuItem(
                text = { Text("Compress", fontSize = 14.sp) },
                onClick = onCompressClick,
                leadingIcon = { Icon(Icons.Default.Compress, contentDescription = "Compress") },
            )
            // Unlike its siblings, this entry builds its label and icon from session inside the
            // slot lambdas and invokes them right away, so each recomposition of a slot creates
            // fresh instances.
            val onProtectionClick = remember(onToggleProtection) {
                { menuExpanded.value = false; onToggleProtection() }
            }
            DropdownMenuItem(
                text = { VeloDocumentProtectionLabel(session)() },
                onClick = onProtectionClick,
                leadingIcon = { VeloDocumentProtectionIcon(session)() },
            )
            val onMoveFolderClick = remember(onMoveFolder) { { menuExpanded.value = false; onMoveFolder() } }
            DropdownMenuItem(
                text = { Text("Move to Folder", fontSize = 14.sp) },
                onClick = onMoveFolderClick,
                leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = "Move to Folder") },
            )
        }
        // Delete sits outside the conditional, so it appears for every document, including an
        // invalid empty one where it is the only entry.
        val onDeleteClick = remember(onDelete) { { menuExpanded.value = false; onDelete() } }
        // Only this icon gets an explicit tint and a 20 dp size; the other icons keep the default
        // size.
        DropdownMenuItem(
            text = { Text("Delete", color = VeloDanger, fontSize = 14.sp) },
            onClick = onDeleteClick,
            leadingIcon = { Icon(Icons.Default.DeleteOutline, contentDescription = "Delete", tint = VeloDanger, modifier = Modifier.size(20.dp)) },
        )
    }
}
