package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

internal suspend fun EditorViewModel.updateDocumentTitle(updated: ScanSession) {
    // Treats the given session as already saved: hasUnsavedChanges is cleared, but nothing is
    // written here.
    _uiState.value = _uiState.value.copy(
        session = updated, hasUnsavedChanges = false
    )
}
