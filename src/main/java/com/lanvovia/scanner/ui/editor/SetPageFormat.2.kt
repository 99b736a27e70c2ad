package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.ScanSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.setPageFormat(
    currentPage: DocumentPage,
    format: PageFormat,
    session: ScanSession,
) {
    val updatedPage = currentPage.copy(
        format = format,
        updatedAt = System.currentTimeMillis(),
    )
    // If this write throws, the state update below never runs and the format dialog stays open.
    repository.updatePage(updatedPage)
    val updatedSession = repository.getSessionWithPages(session.id)
    // The dialog is closed only after the page is written and the session is read again.
    withContext(Dispatchers.Main) {
        _uiState.value = _uiState.value.copy(
            session = updatedSession,
            showFormatDialog = false,
        )
    }
}
