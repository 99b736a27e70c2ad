package com.lanvovia.scanner.ui.editor

internal suspend fun EditorViewModel.saveAsPdfReset() {
    // Clears only the saving flag; isPdfExported and pdfFile keep their previous values.
    _uiState.value = _uiState.value.copy(isSaving = false)
}
