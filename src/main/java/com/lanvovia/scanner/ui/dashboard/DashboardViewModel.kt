/*
 * Backs the dashboard screen by holding its UI state as StateFlows and running document actions in
 * viewModelScope through the repository and the PDF, watermark and signature helpers. Search text,
 * the selected tab and the selected folder combine with the repository's sessions to give
 * displayedSessions. openToolDialog stores a target session and dialog together, and dismissDialog
 * clears both; several actions call it once their work is done. Each action reports its outcome
 * through userMessage, which stays set until clearMessage or the next message replaces it, and the
 * longer actions raise isProcessing until their finally block runs.
 */
package com.lanvovia.scanner.ui.dashboard

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CompressionPreset
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.engine.pdf.PdfCompressionEngine
import com.lanvovia.scanner.engine.pdf.PdfWatermarkEngine
import com.lanvovia.scanner.engine.pdf.WatermarkConfig
import com.lanvovia.scanner.ui.tools.SignaturePlacement
import com.lanvovia.scanner.ui.tools.applySignatureToPageFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application class to be ScannerApplication; any other class
     * makes construction throw ClassCastException.
     */
    private val repository = (application as ScannerApplication).repository

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedTab = MutableStateFlow(DashboardTab.HOME)
    val selectedTab: StateFlow<DashboardTab> = _selectedTab.asStateFlow()

    /**
     * "All" is the sentinel that the FILES tab reads as no folder filter.
     */
    private val _selectedFolder = MutableStateFlow("All")
    val selectedFolder: StateFlow<String> = _selectedFolder.asStateFlow()

    private val _activeDialog = MutableStateFlow(ActiveToolDialog.NONE)
    val activeDialog: StateFlow<ActiveToolDialog> = _activeDialog.asStateFlow()

    private val _targetSession = MutableStateFlow<ScanSession?>(null)
    val targetSession: StateFlow<ScanSession?> = _targetSession.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * Null means no message. StateFlow skips a value equal to the current one, so two deletes in a
     * row that both set "Document deleted" emit only once unless clearMessage runs in between.
     */
    private val _userMessage = MutableStateFlow<String?>(null)
    val userMessage: StateFlow<String?> = _userMessage.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief unsubscribe does not restart it. Until the first emission, the
     * value is an empty list.
     */
    val allSessions: StateFlow<List<ScanSession>> = repository.allSessions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This runs again whenever any of the four inputs changes. It first drops sessions with a
     * blank title, a cached size of zero or less, or neither a thumbnail nor a PDF path, so such
     * sessions never appear in any tab.
     */
    val displayedSessions: StateFlow<List<ScanSession>> = combine(
        allSessions, _searchQuery, _selectedTab, _selectedFolder
    ) { sessions, query, tab, folder ->
        val safeSessions = sessions.filter { session ->
            session.title.isNotBlank() &&
                    session.cachedFileSize > 0 &&
                    (session.thumbnailPath != null || session.pdfExportPath != null)
        }

        // A query of only spaces counts as blank and filters nothing. Otherwise a session matches
        // on title or folder, ignoring case, so "rec" matches the title "Receipts" or the folder
        // "Records".
        val searchFiltered = if (query.isBlank()) {
            safeSessions
        } else {
            safeSessions.filter {
                it.title.contains(query, ignoreCase = true) ||
                        it.folder.contains(query, ignoreCase = true)
            }
        }

        val tabFiltered = when (tab) {
            // SETTINGS is never selected here: the tab handlers navigate to Settings instead.
            DashboardTab.HOME, DashboardTab.SETTINGS -> searchFiltered
            DashboardTab.FAVORITES -> searchFiltered.filter { it.isFavorite }
            // "All" is the default folder value and shows every session.
            DashboardTab.FILES -> if (folder == "All") {
                searchFiltered
            } else {
                searchFiltered.filter { it.folder == folder }
            }
        }

        // Favorites sort as Long.MAX_VALUE and so come first. A favorite created at 100 comes
        // before a non-favorite created at 200. The sort is stable, so favorites keep their
        // incoming order among themselves rather than being ordered by createdAt.
        tabFiltered.sortedByDescending {
            if (it.isFavorite) Long.MAX_VALUE else it.createdAt
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun selectFolder(folder: String) {
        _selectedFolder.value = folder
    }

    fun moveSessionToFolder(sessionId: Long, folder: String) {
        // This has no try block, and the message and dismissDialog run only after the repository
        // update returns.
        viewModelScope.launch {
            repository.updateSessionFolder(sessionId, folder)
            _userMessage.value = "Moved to $folder"
            dismissDialog()
        }
    }

    fun onSearchQueryChange(newQuery: String) {
        _searchQuery.value = newQuery
    }

    fun selectTab(tab: DashboardTab) {
        _selectedTab.value = tab
    }

    /**
     * The session is set before the dialog, so by the time the dialog value changes from NONE,
     * targetSession already holds the session it acts on. Passing no session clears any previous
     * target.
     */
    fun openToolDialog(dialog: ActiveToolDialog, session: ScanSession? = null) {
        _targetSession.value = session
        _activeDialog.value = dialog
    }

    fun dismissDialog() {
        _activeDialog.value = ActiveToolDialog.NONE
        _targetSession.value = null
    }

    fun clearMessage() {
        _userMessage.value = null
    }

    fun toggleFavorite(sessionId: Long) {
        viewModelScope.launch { repository.toggleFavorite(sessionId) }
    }

    /**
     * The finally block clears isProcessing on both success and failure, and a caught exception
     * becomes a message.
     */
    fun duplicateSession(sessionId: Long) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                repository.duplicateSession(sessionId)
                _userMessage.value = "Document duplicated"
            } catch (e: Exception) {
                _userMessage.value = "Failed to duplicate: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            // The confirmation is set only after the repository call returns.
            repository.deleteSession(sessionId)
            _userMessage.value = "Document deleted"
        }
    }

    fun removeInvalidEmptyDocuments() {
        viewModelScope.launch {
            val count = repository.deleteEmptySessions()
            // The repository returns how many sessions it removed. A count of 1 reads "document",
            // 3 reads "documents", and 0 gives the "not found" message.
            _userMessage.value = if (count > 0) {
                "Removed $count empty invalid ${if (count == 1) "document" else "documents"}"
            } else {
                "No empty documents found"
            }
        }
    }

    fun renameSession(sessionId: Long, newTitle: String) {
        viewModelScope.launch {
            repository.updateSessionTitle(sessionId, newTitle)
            _userMessage.value = "Document renamed"
        }
    }

    /**
     * A returned id above zero counts as a created session and is passed to the callback. Zero or
     * below means nothing was imported. The callback runs inside the coroutine on viewModelScope's
     * main dispatcher.
     */
    fun importGalleryImages(uris: List<Uri>, onNavigateToEditor: (Long) -> Unit) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val sessionId = repository.importGalleryImages(uris)
                if (sessionId > 0) {
                    onNavigateToEditor(sessionId)
                } else {
                    _userMessage.value = "No images were imported"
                }
            } catch (e: Exception) {
                _userMessage.value = "Gallery import failed: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    fun mergeDocuments(sessionIds: List<Long>, title: String, onNavigateToEditor: (Long) -> Unit) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val newId = repository.mergeSessions(sessionIds, title)
                // The dialog closes before the id is checked, so it closes even when no pages were
                // merged. If mergeSessions throws, this step is skipped and the dialog stays open.
                dismissDialog()
                if (newId > 0) {
                    onNavigateToEditor(newId)
                } else {
                    _userMessage.value = "No valid pages found to merge"
                }
            } catch (e: Exception) {
                _userMessage.value = "Merge failed: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    /**
     * splitAfterIndex goes to the repository unchanged. The fixed "2 parts" message is shown
     * whenever splitSession returns without throwing.
     */
    fun splitDocument(sessionId: Long, splitAfterIndex: Int) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                repository.splitSession(sessionId, splitAfterIndex)
                dismissDialog()
                _userMessage.value = "Document split into 2 parts"
            } catch (e: Exception) {
                _userMessage.value = "Split failed: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    fun applyWatermark(session: ScanSession, config: WatermarkConfig) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val sessionWithPages = repository.getSessionWithPages(session.id)
                // A missing session and a session with no pages both give an empty list. That
                // skips the watermark step and shows no message, but still closes the dialog.
                val pages = sessionWithPages?.pages ?: emptyList()
                if (pages.isNotEmpty()) {
                    // mkdirs creates scans/pdf under the app's files directory on first use and
                    // does nothing if it already exists.
                    val outputDir = File(getApplication<Application>().filesDir, "scans/pdf").apply { mkdirs() }
                    // The session id keeps documents with the same title apart.
                    val outputFile = File(outputDir, "Watermarked_${session.title}_${session.id}.pdf")
                    // The engine reports a failure as a Result; the watermark text and PDF path
                    // are stored only on success.
                    PdfWatermarkEngine.applyWatermarkToSessionPages(pages, config, outputFile)
                        .onSuccess { pdf ->
                            repository.updateWatermark(session.id, config.text)
                            repository.updatePdfPath(session.id, pdf.absolutePath)
                            _userMessage.value = "Watermark applied to ${pages.size} page(s)"
                        }.onFailure { err ->
                            _userMessage.value = "Watermarking failed: ${err.message}"
                        }
                }
                // This is reached after either Result branch or an empty page list. An exception
                // thrown earlier jumps to catch, so the dialog stays open.
                dismissDialog()
            } catch (e: Exception) {
                _userMessage.value = "Watermarking failed: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    fun compressDocument(session: ScanSession, preset: CompressionPreset) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val sessionWithPages = repository.getSessionWithPages(session.id)
                val pages = sessionWithPages?.pages ?: emptyList()
                if (pages.isNotEmpty()) {
                    val outputDir = File(getApplication<Application>().filesDir, "scans/pdf").apply { mkdirs() }
                    val outputFile = File(outputDir, "Compressed_${session.title}_${session.id}.pdf")
                    // Like the watermark step, this writes a PDF named from the title and id into
                    // scans/pdf.
                    val result = PdfCompressionEngine.compressToPdf(pages, outputFile, preset, null)
                    // On success, the session's PDF path is set to the compressed file, replacing
                    // any path stored by an earlier watermark or compression. The engine's
                    // savedPercentage goes into the message.
                    result.onSuccess { compressionData ->
                        repository.updatePdfPath(session.id, outputFile.absolutePath)
                        _userMessage.value = "Compressed! Reduced by ${compressionData.savedPercentage}%"
                    }.onFailure { err ->
                        _userMessage.value = "Compression failed: ${err.message}"
                    }
                }
                dismissDialog()
            } catch (e: Exception) {
                _userMessage.value = "Compression error: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }

    fun toggleProtection(session: ScanSession) {
        viewModelScope.launch {
            // The new state comes from the passed session object, not a fresh read. If isProtected
            // is false here, the repository receives true and the message says protected.
            val newState = !session.isProtected
            repository.updateProtection(session.id, newState)
            _userMessage.value = if (newState) "Document password protected" else "Protection removed"
        }
    }

    /**
     * The signature is drawn only on the first page of the session.
     */
    fun applySignatureToSession(session: ScanSession, signatureBitmap: Bitmap, placement: SignaturePlacement) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val sessionWithPages = repository.getSessionWithPages(session.id)
                val page = sessionWithPages?.pages?.firstOrNull()
                if (page != null) {
                    // applySignatureToPageFile reports success as a Boolean instead of throwing,
                    // and the page record is touched only when it returns true.
                    val success = applySignatureToPageFile(page, signatureBitmap, placement)
                    if (success) {
                        // The page row is saved as a copy with a new updatedAt, so the stored page
                        // shows a change after its file has been rewritten.
                        repository.updatePage(page.copy(updatedAt = System.currentTimeMillis()))
                        _userMessage.value = "Signature applied successfully"
                    } else {
                        _userMessage.value = "Failed to apply signature"
                    }
                }
                // When the session has no pages, this is the only visible effect, and no message
                // is set.
                dismissDialog()
            } catch (e: Exception) {
                _userMessage.value = "Signature error: ${e.message}"
            } finally {
                _isProcessing.value = false
            }
        }
    }
}
