package com.lanvovia.scanner

import android.app.Application
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.data.settings.AutoCapturePreference

class ScannerApplication : Application() {
    val repository by lazy { DocumentRepository(DocumentDatabase.getDatabase(this).documentDao(), this) }
    val autoCapturePreference by lazy { AutoCapturePreference(this) }

    override fun onCreate() {
        super.onCreate()
        LicenseManager.init(this)
    }
}
