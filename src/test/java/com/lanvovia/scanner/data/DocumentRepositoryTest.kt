/*
 * Tests the app's repository under Robolectric through the application instance: page counts,
 * renumbering after deletes, startup cleanup of files, deletion of files and merge order. Each
 * page points to a real 8×8 JPEG written by the helper, used as both the raw and the processed
 * image.
 */
package com.lanvovia.scanner.data

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    private val repository = app.repository

    /**
     * The file name includes the session and index, so pages never share an image unless a test
     * makes them.
     */
    private fun page(sessionId: Long, index: Int): DocumentPage {
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        val file = File(dir, "p_${sessionId}_$index.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return DocumentPage(
            sessionId = sessionId, pageIndex = index, rawImagePath = file.absolutePath,
            processedImagePath = file.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(8f, 8f)
        )
    }

    @Test
    fun createAndAddPagesCountsThemAndListsTheDocument() = runBlocking {
        val id = repository.createSession("Invoice", CaptureMode.DOCUMENT)
        repository.addPage(id, page(id, 0))
        repository.addPage(id, page(id, 1))

        // first() takes the flow's current list, and single fails if the new session is missing or
        // appears twice.
        val session = repository.allSessions.first().single { it.id == id }
        assertEquals("Invoice", session.title)
        assertEquals(2, session.pageCount)
        assertEquals(listOf(0, 1), session.pages.map { it.pageIndex })
        // The size is above zero because each page's file holds real JPEG bytes.
        assertTrue(session.cachedFileSize > 0)
    }

    @Test
    fun deletingAPageRenumbersTheRestAndTheLastPageTakesTheDocument() = runBlocking {
        val id = repository.createSession("Notes", CaptureMode.DOCUMENT)
        val first = repository.addPage(id, page(id, 0))
        repository.addPage(id, page(id, 1))
        val third = repository.addPage(id, page(id, 2))

        // Deleting index 0 of three moves the remaining two pages to indices 0 and 1.
        repository.deletePage(first, id)
        val rest = repository.getSessionWithPages(id)!!
        assertEquals(listOf(0, 1), rest.pages.map { it.pageIndex })
        assertEquals(2, rest.pageCount)

        // Deleting the last page also removes the session, so it can no longer be loaded.
        repository.deletePage(rest.pages[0].id, id)
        repository.deletePage(third, id)
        assertNull(repository.getSessionWithPages(id))
    }

    @Test
    fun theStartRemovesAbandonedTempFilesAndKeepsThePagesImages() = runBlocking {
        // The test's own start ran a cleanup too; it ends before these files are written.
        delay(1_000)
        val id = repository.createSession("Capture", CaptureMode.DOCUMENT)
        val temp = File(app.cacheDir, "scans/temp").apply { mkdirs() }
        // The raw file sits in the temp folder but is referenced by a page, so cleanup has to keep
        // it.
        val raw = File(temp, "raw_$id.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val kept = page(id, 0).copy(rawImagePath = raw.absolutePath)
        repository.addPage(id, kept)
        // A temp file that no page references, and a zero-byte file among the documents, are both
        // expected to be removed.
        val abandoned = File(temp, "abandoned.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val empty = File(app.filesDir, "scans/documents/empty.jpg").apply { createNewFile() }

        // Calling onCreate again starts the startup cleanup. It finishes asynchronously, so the
        // loop polls, and the 10-second timeout fails the test if a file stays.
        app.onCreate()
        withTimeout(10_000) { while (abandoned.exists() || empty.exists()) delay(20) }
        assertTrue(raw.exists())
        assertTrue(File(kept.processedImagePath).exists())
    }

    @Test
    fun deletingADocumentRemovesItsFiles() = runBlocking {
        val id = repository.createSession("Receipt", CaptureMode.DOCUMENT)
        val p = page(id, 0)
        repository.addPage(id, p)
        repository.deleteSession(id)
        // Deleting a session removes its image files as well as its row.
        assertFalse(File(p.processedImagePath).exists())
        assertNull(repository.getSessionWithPages(id))
    }

    @Test
    fun mergingKeepsEveryPageInOrderWithItsOwnImage() = runBlocking {
        val sources = listOf("Part A", "Part B").map { title ->
            repository.createSession(title, CaptureMode.DOCUMENT).also { id ->
                repeat(2) { i -> repository.addPage(id, page(id, i).also { File(it.processedImagePath).writeText("$title $i") }) }
            }
        }
        val merged = repository.getSessionWithPages(repository.mergeSessions(sources, "Both"))!!
        // Indices run 0 to 3 without gaps, with both pages of Part A before those of Part B,
        // matching the order of the sources.
        assertEquals(listOf(0, 1, 2, 3), merged.pages.map { it.pageIndex })
        assertEquals(listOf("Part A 0", "Part A 1", "Part B 0", "Part B 1"), merged.pages.map { File(it.processedImagePath).readText() })
    }
}
