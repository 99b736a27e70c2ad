/*
 * Exposes the stored scan sessions to the library screen as a StateFlow, deletes sessions off the
 * main thread and opens a system share sheet for a session's exported PDF. Every call goes through
 * one DocumentRepository built from the app database's DAO and the application.
 */
package com.lanvovia.scanner.ui.library

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.data.repository.DocumentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DocumentRepository(
        DocumentDatabase.getDatabase(application).documentDao(),
        application
    )

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it; collectors see an
     * empty list until the first emission.
     */
    val sessions: StateFlow<List<ScanSession>> = repository.allSessions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteSession(sessionId)
        }
    }

    fun sharePdf(session: ScanSession) {
        // Sharing silently does nothing when the session has no export path or the file is gone.
        val pdfExportPath = session.pdfExportPath ?: return
        val file = File(pdfExportPath)
        if (!file.exists()) return

        val context = getApplication<Application>()
        // The authority must match a FileProvider the app declares, and the file must lie under
        // its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "com.lanvovia.scanner.fileprovider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        val chooser = Intent.createChooser(shareIntent, "Share Document").apply {
            // The new-task flag is needed because the chooser is started from the application
            // context, not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
