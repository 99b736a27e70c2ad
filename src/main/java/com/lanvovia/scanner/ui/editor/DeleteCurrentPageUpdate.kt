package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

import kotlin.ranges.coerceAtLeast

internal fun EditorViewModel.deleteCurrentPageUpdate(
    updated: ScanSession?,
    onSessionEmpty: () -> Unit
) {
    // A null or empty session calls onSessionEmpty; otherwise the previous page is selected, never
    // below 0.
    if (updated != null && updated.pages.isNotEmpty()) {
        val newIndex = (_uiState.value.currentPageIndex - 1).coerceAtLeast(0)
        _uiState.value = _uiState.value.copy(
            session = updated,
            currentPageIndex = newIndex
        )
    } else {
        onSessionEmpty()
    }
}
