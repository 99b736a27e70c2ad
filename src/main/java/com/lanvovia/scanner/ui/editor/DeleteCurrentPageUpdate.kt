package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession

import kotlin.ranges.coerceAtMost

internal fun EditorViewModel.deleteCurrentPageUpdate(
    updated: ScanSession?,
    onSessionEmpty: () -> Unit
) {
    // A null or empty session calls onSessionEmpty; otherwise the same position stays selected,
    // clamped to the last page, as the pager shows it. Deleting index 2 of 3 pages leaves index 1.
    if (updated != null && updated.pages.isNotEmpty()) {
        val newIndex = _uiState.value.currentPageIndex.coerceAtMost(updated.pages.size - 1)
        _uiState.value = _uiState.value.copy(
            session = updated,
            currentPageIndex = newIndex
        )
    } else {
        onSessionEmpty()
    }
}
