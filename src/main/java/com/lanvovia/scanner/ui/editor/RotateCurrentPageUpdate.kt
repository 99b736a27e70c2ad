package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

/**
 * Takes the rotated session and clears isOperationInProgress; the page index is kept.
 */
internal fun EditorViewModel.rotateCurrentPageUpdate(updatedSession: ScanSession?) {
    _uiState.value = _uiState.value.copy(
        session = updatedSession,
        isOperationInProgress = false
    )
}
