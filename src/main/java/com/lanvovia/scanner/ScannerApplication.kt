/*
 * Keeps the process-wide document repository and auto-capture preference, each built lazily on
 * first access, and sets up licensing and temp-file cleanup when the process starts.
 */
package com.lanvovia.scanner

import android.app.Application
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.data.settings.AutoCapturePreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScannerApplication : Application() {
    val repository by lazy { DocumentRepository(DocumentDatabase.getDatabase(this).documentDao(), this) }
    val autoCapturePreference by lazy { AutoCapturePreference(this) }

    override fun onCreate() {
        super.onCreate()
        LicenseManager.init(this)
        // If nothing has touched repository yet, this access builds it, so the database is opened
        // on the IO thread instead of the main thread.
        CoroutineScope(Dispatchers.IO).launch { repository.cleanupAbandonedTempFiles() }
    }
}
