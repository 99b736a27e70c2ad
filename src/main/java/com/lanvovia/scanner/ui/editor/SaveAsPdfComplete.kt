package com.lanvovia.scanner.ui.editor

import java.io.File

internal suspend fun EditorViewModel.saveAsPdfComplete(file: File, onComplete: (File) -> Unit) {
    _uiState.value = _uiState.value.copy(
        isExportingPdf = false, pdfExportComplete = true, exportedPdfFile = file
    )
    // Runs after the state update, so the callback sees pdfExportComplete and exportedPdfFile already set.
    onComplete(file)
}
