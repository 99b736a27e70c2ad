package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

/**
 * Publishes the filtered session and clears isOperationInProgress in one state write.
 */
internal fun EditorViewModel.applyColorFilterUpdate(updatedSession: ScanSession?) {
    _uiState.value = _uiState.value.copy(
        session = updatedSession,
        isOperationInProgress = false
    )
}
