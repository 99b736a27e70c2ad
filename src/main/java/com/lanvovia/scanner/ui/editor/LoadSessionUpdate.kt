/*
 * Publishes a loaded session in one state write, ending loading, recording isInvalid and selecting
 * page 0.
 */
package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

internal fun EditorViewModel.loadSessionUpdate(
    session: ScanSession?,
    isInvalid: Boolean
) {
    _uiState.value = _uiState.value.copy(
        session = session,
        isLoading = false,
        isInvalidSession = isInvalid,
        currentPageIndex = 0
    )
}
