/*
 * Draws the editor's top-bar actions in a row: a share icon once an exported PDF file exists, then
 * an export button. Both read the state holder's value when composed or tapped, so they follow
 * exportedPdfFile and isExportingPdf as the view model updates them. Exporting goes through
 * saveAsPdf, and its callback launches the snackbar in the given coroutine scope because
 * showSnackbar suspends.
 */
package com.lanvovia.scanner.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.ui.theme.Teal500
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.EditorTopBarActions(
    pages: List<DocumentPage>,
    uiState: State<EditorUiState>,
    viewModel: EditorViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Only offered once a PDF has been exported
    if (uiState.value.exportedPdfFile != null) {
        // The share action checks the file again at tap time, so if the file has been cleared by
        // then, the tap does nothing.
        IconButton(
            onClick = SharePdfAction(viewModel, uiState),
            content = ComposableSingletonsEditorScreen.shareIcon
        )
    }
    // The button is disabled when there are no pages or an export is running, so this button
    // cannot start a second saveAsPdf.
    Button(
        onClick = ExportButtonAction(viewModel, scope, snackbarHostState),
        modifier = Modifier.padding(end = 8.dp),
        enabled = pages.isNotEmpty() && !uiState.value.isExportingPdf,
        shape = RoundedCornerShape(10.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Teal500
            ),
        content = { ExportButtonLabel(uiState) }
    )
}

/**
 * Writes the document's PDF; once it is written its file name shows in the snackbar.
 */
private fun ExportButtonAction(
    viewModel: EditorViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
): () -> Unit = {
    viewModel.saveAsPdf { file ->
        scope.launch { snackbarHostState.showSnackbar("Saved ${file.name}") }
    }
}

/**
 * Shares the exported PDF; reads the file when tapped.
 */
private fun SharePdfAction(
    viewModel: EditorViewModel,
    uiState: State<EditorUiState>
): () -> Unit = {
    uiState.value.exportedPdfFile?.let { viewModel.shareExportedPdf(it) }
}

/**
 * The label reads "Saving…" while isExportingPdf is true and "Save PDF" otherwise.
 */
@Composable
private fun ExportButtonLabel(uiState: State<EditorUiState>) {
    Text(if (uiState.value.isExportingPdf) "Saving…" else "Save PDF")
}
