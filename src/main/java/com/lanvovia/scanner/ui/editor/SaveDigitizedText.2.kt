package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.ScanSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.saveDigitizedText(
    currentPage: DocumentPage,
    newText: String,
    session: ScanSession,
) {
    val updatedPage = currentPage.copy(
        ocrText = newText,
        updatedAt = System.currentTimeMillis(),
    )
    repository.updatePage(updatedPage)
    // The session is read again after the write, so the UI gets the stored pages rather than a
    // locally patched copy.
    val updatedSession = repository.getSessionWithPages(session.id)
    // Only the state update moves to Main; the repository calls run on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        _uiState.value = _uiState.value.copy(
            session = updatedSession,
            ocrExtractedText = newText,
        )
    }
}
