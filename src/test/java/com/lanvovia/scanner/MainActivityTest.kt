/*
 * Checks that a document stored in the repository appears on the dashboard. The rule launches the
 * activity before the test body runs, so the session and its page are added after the screen is
 * already up. The test therefore passes only if the dashboard picks up repository changes while it
 * is showing.
 */
package com.lanvovia.scanner

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheDashboardWithTheStoredDocument() {
        val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
        runBlocking {
            // The page points to a real 40×60 JPEG, so loading its image finds a valid file.
            val id = app.repository.createSession("Lease Agreement", CaptureMode.DOCUMENT)
            val file = File(app.filesDir, "scans/documents/lease.jpg").apply { parentFile!!.mkdirs() }
            file.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = 0, rawImagePath = file.absolutePath,
                processedImagePath = file.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(40f, 60f)))
        }
        // Polls for up to 5 seconds, because the title shows up only after the dashboard receives
        // the new data.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lease Agreement").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Recent Documents").assertExists()
    }
}
