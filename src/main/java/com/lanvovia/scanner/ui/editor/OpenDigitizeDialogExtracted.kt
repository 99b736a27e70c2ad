/*
 * Closes the digitize dialog and stores extracted text in one state write.
 */
package com.lanvovia.scanner.ui.editor

internal fun EditorViewModel.openDigitizeDialogExtracted(extracted: String) {
    _uiState.value = _uiState.value.copy(
        isDigitizeDialogOpen = false,
        ocrExtractedText = extracted
    )
}
