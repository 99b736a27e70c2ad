package com.lanvovia.scanner.ui.editor

import java.io.File

internal suspend fun EditorViewModel.saveAsPdfComplete(file: File, onComplete: (File) -> Unit) {
    _uiState.value = _uiState.value.copy(
        isSaving = false, isPdfExported = true, pdfFile = file
    )
    // Runs after the state update, so the callback sees isPdfExported and pdfFile already set.
    onComplete(file)
}
