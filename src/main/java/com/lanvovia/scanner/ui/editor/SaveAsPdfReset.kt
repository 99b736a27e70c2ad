package com.lanvovia.scanner.ui.editor

internal suspend fun EditorViewModel.saveAsPdfReset() {
    // Clears only the saving flag; pdfExportComplete and exportedPdfFile keep their previous values.
    _uiState.value = _uiState.value.copy(isExportingPdf = false)
}
