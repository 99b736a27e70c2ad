package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

/**
 * Only the session changes; isOperationInProgress and currentPageIndex keep their values.
 */
internal fun EditorViewModel.commitCleanupStrokesUpdate(updatedSession: ScanSession?) {
    _uiState.value = _uiState.value.copy(session = updatedSession)
}
