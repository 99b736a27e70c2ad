/*
 * Runs the dashboard's document tools end to end under Robolectric against the app's real
 * repository and files. Each test first stores documents whose pages are solid-colour JPEGs. It
 * then either clicks through MainActivity's Compose screens or calls DashboardViewModel directly,
 * and checks the stored sessions, the PDFs it writes (read back with pdfinfo) and the page images.
 * Work finishes on the main looper, so every wait goes through await, which drains that looper on
 * each poll. The init block wipes all sessions first, so the tests can count documents and cards.
 */
package com.lanvovia.scanner.ui.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.engine.pdf.pdfinfo
import com.lanvovia.scanner.ui.dashboard.DashboardViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics make Bitmap filling, JPEG encoding and decoding real, and darkPixels and the
 * compression figures depend on that; the qualifiers fix a 400x1000 dp screen for every test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class DocumentToolsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The activity shares this application's repository, so documents stored here appear on the
     * dashboard it shows.
     */
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    private val repository = app.repository

    init {
        // The app's database is a process-wide singleton, so earlier tests' documents are removed.
        runBlocking { repository.allSessions.first().forEach { repository.deleteSession(it.id) } }
    }

    /** A document whose pages are solid 300x400 pictures of the given colours, as the app stores them. */
    private fun document(title: String, vararg colors: Int): Long = runBlocking {
        // The session row comes first because its id names the page files and goes into each
        // DocumentPage.
        val id = repository.createSession(title, CaptureMode.DOCUMENT)
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        colors.forEachIndexed { i, c ->
            val file = File(dir, "p_${id}_$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // Raw and processed paths name the same file, and the crop quad covers the whole
            // 300x400 picture, so the app treats the page as already processed.
            repository.addPage(id, DocumentPage(sessionId = id, pageIndex = i, rawImagePath = file.path, processedImagePath = file.path, cropQuad = Quadrilateral.defaultFromBounds(300f, 400f)))
        }
        id
    }

    /**
     * The !! makes a test fail at once if the session is no longer stored.
     */
    private fun session(id: Long): ScanSession = runBlocking { repository.getSessionWithPages(id)!! }

    /**
     * Robolectric's main looper only runs posted work when it is idled, so each poll idles it
     * before checking; waitUntil fails after 20 seconds.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun awaitMessage(vm: DashboardViewModel): String {
        await { vm.userMessage.value != null }
        return vm.userMessage.value!!
    }

    /** Waits until the dashboard lists the documents made so far. */
    private fun start() {
        // The dashboard counts as ready only once a card's "More options" button exists, so a
        // document must be stored before start is called.
        await { rule.onAllNodesWithText("Document Tools").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Limited to nodes inside a dialog because the same text, such as a document title, also
     * appears on the dashboard cards.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun darkPixels(file: File): Int {
        val bitmap = BitmapFactory.decodeFile(file.path)
        // Counts pixels whose red channel is below 200; a pure white page gives 0, and any darker
        // stamp raises the count.
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            .count { Color.red(it) < 200 }
    }

    @Test
    fun watermarkFromTheCardMenuStampsThePagesAndWritesThePdf() {
        val id = document("Contract", Color.WHITE, Color.WHITE)
        start()
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Add Watermark").performClick()
        clickInDialog("DRAFT")
        clickInDialog("Apply")
        // The export path being set is the sign that the watermark job has finished.
        await { session(id).pdfExportPath != null }

        val doc = session(id)
        assertEquals("DRAFT", doc.watermarkText)
        assertTrue(Regex("Pages:\\s+2\\n").containsMatchIn(pdfinfo(File(doc.pdfExportPath!!))))
        // The pages were pure white, so any dark pixel shows that the watermark was drawn into
        // each image.
        doc.pages.forEach { assertTrue(darkPixels(it.processedImageFile) > 0) }

        // A second document of the same title gets a PDF of its own.
        val other = document("Contract", Color.WHITE)
        // The second card has to appear before the menus can be indexed.
        await { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("More options")[0].performClick()
        rule.onNodeWithText("Add Watermark").performClick()
        clickInDialog("DRAFT")
        clickInDialog("Apply")
        await { session(other).pdfExportPath != null }
        // The first document's PDF still reports 2 pages, so exporting the one-page document with
        // the same title did not overwrite it.
        assertTrue(Regex("Pages:\\s+2\\n").containsMatchIn(pdfinfo(File(session(id).pdfExportPath!!))))
    }

    @Test
    fun compressFromTheGridPicksADocumentAndAPresetAndWritesThePdf() {
        val id = document("Scan", Color.BLUE, Color.RED, Color.GREEN)
        start()
        // The grid's Compress tile opens a document picker dialog and then a preset choice.
        rule.onNodeWithText("Compress").performClick()
        clickInDialog("Scan")
        clickInDialog("High Compression")
        await { session(id).pdfExportPath != null }

        val pdf = File(session(id).pdfExportPath!!)
        assertTrue(Regex("Pages:\\s+3\\n").containsMatchIn(pdfinfo(pdf)))
        // The saving is measured against the pages' images.
        val original = session(id).pages.sumOf { it.processedImageFile.length() }
        // The expected figure rounds the share of bytes saved: 1000 bytes of images and a 400-byte
        // PDF give 60, and a PDF at least as large as the images gives 0.
        val saved = if (pdf.length() >= original) 0 else Math.round((original - pdf.length()) * 100.0 / original)
        await { ShadowToast.getTextOfLatestToast() == "Compressed! Reduced by $saved%" }

        // A second document of the same title gets a PDF of its own.
        val other = document("Scan", Color.BLUE)
        rule.onNodeWithText("Compress").performClick()
        // Two dialog entries are now titled "Scan"; the first one is picked, and the wait below
        // expects that entry to be the new document.
        rule.onAllNodes(hasText("Scan") and hasAnyAncestor(isDialog()))[0].performClick()
        clickInDialog("High Compression")
        await { session(other).pdfExportPath != null }
        // As in the watermark test, the three-page PDF of the first document must be left intact.
        assertTrue(Regex("Pages:\\s+3\\n").containsMatchIn(pdfinfo(File(session(id).pdfExportPath!!))))
    }

    @Test
    fun allToolsSheetProtectsTheFirstDocumentAndOpensTheQrCamera() {
        val id = document("Letter", Color.WHITE)
        start()
        rule.onNodeWithText("All Tools").performClick()
        // Choosing the lock tool closes the sheet, so the sheet is opened again before its QR tool
        // can be reached.
        rule.onNodeWithText("Lock or unlock a document").performClick()
        rule.onNodeWithText("All Tools").performClick()
        await { session(id).isProtected }
        rule.onNodeWithText("Read QR codes and barcodes").performClick()
        // The camera's overlay animates forever, so the clock is stepped by hand from here.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(2_000)
        // After two seconds of stepped time the camera screen's capture button must be showing.
        rule.onNodeWithContentDescription("Scan Code").assertExists()
    }

    @Test
    fun proToolsShowAFreeUserTheUpgradeDialog() {
        val id = document("Report", Color.WHITE, Color.WHITE)
        document("Memo", Color.WHITE)
        start()
        // Each Pro tile, tapped by a free user, must show its upgrade reason; the dialog is closed
        // before the next tile.
        mapOf(
            "Split PDF" to "Document Splitting is a Pro feature",
            "Merge PDF" to "PDF Merging & Splitting is a Pro feature",
            "eSign PDF" to "Signature stamping is a Pro feature",
        ).forEach { (tile, reason) ->
            rule.onNodeWithText(tile).performClick()
            rule.onNodeWithText(reason, substring = true).assertExists()
            rule.onNodeWithContentDescription("Close").performClick()
        }
        rule.waitForIdle()
        // Still two documents, and the Report still has two pages, so none of the three tools ran.
        assertEquals(2, runBlocking { repository.allSessions.first().size })
        assertEquals(2, session(id).pageCount)
    }

    @Test
    fun mergeJoinsTheDocumentsInOrderWithContinuousPageIndexes() {
        val a = document("A", Color.RED, Color.GREEN)
        val b = document("B", Color.BLUE)
        var merged = 0L
        // Called on the view model directly; the callback hands back the id of the new merged
        // session.
        DashboardViewModel(app).mergeDocuments(listOf(b, a), "Both") { merged = it }
        await { merged > 0 }

        val pages = session(merged).pages
        assertEquals(listOf(0, 1, 2), pages.map { it.pageIndex })
        val sources = (session(b).pages + session(a).pages).map { it.processedImageFile.readBytes().toList() }
        // Byte-equal images show that the pages were copied unchanged in the order B then A, not
        // in creation order.
        assertEquals(sources, pages.map { it.processedImageFile.readBytes().toList() })
    }

    @Test
    fun splitMakesTwoDocumentsFromOne() {
        val id = document("Book", Color.RED, Color.GREEN, Color.BLUE)
        val vm = DashboardViewModel(app)
        // Index 0 is the last page of the first part, so a three-page book splits into parts of 1
        // and 2 pages.
        vm.splitDocument(id, 0)
        assertEquals("Document split into 2 parts", awaitMessage(vm))

        val parts = runBlocking { repository.allSessions.first() }.filter { it.id != id }.associate { it.title to it.pageCount }
        // The original is left out by id, and each remaining session's title maps to its page
        // count.
        assertEquals(mapOf("Book_Part1" to 1, "Book_Part2" to 2), parts)
    }

    @Test
    fun eSignStampsTheDrawnSignatureOnTheFirstPage() {
        val id = document("Lease", Color.WHITE, Color.WHITE)
        // Twenty-one points run from x 40 to 360 in steps of 16, with y switching between 100 and
        // 140: a black zigzag 12 px wide inside the 400x200 canvas.
        val stroke = SignatureStroke((0..20).map { Offset(40f + it * 16f, 100f + (it % 2) * 40f) }, androidx.compose.ui.graphics.Color.Black, 12f)
        val signature = renderSignatureBitmap(listOf(stroke), 400, 200)
        val vm = DashboardViewModel(app)
        vm.applySignatureToSession(session(id), signature, SignaturePlacement())
        assertEquals("Signature applied successfully", awaitMessage(vm))

        val pages = session(id).pages
        assertTrue(darkPixels(pages[0].processedImageFile) > 100)
        // The second page stays pure white, so the signature is stamped on the first page only.
        assertEquals(0, darkPixels(pages[1].processedImageFile))
    }
}
