/*
 * Runs the document Editor end to end under Robolectric with native graphics. Each test builds a
 * document through the app's repository, opens it from the Dashboard, uses a tool, then checks
 * both the screen and what the repository stored. Statics that outlive an Application are cleared
 * before and after every test, and each test names its own document because the database persists
 * between tests. Waiting goes through waitFor, which idles Compose between polls for up to 20
 * seconds, since saves and renders finish off the UI thread. The exported PDF is inspected with
 * the external pdfinfo tool.
 */
package com.lanvovia.scanner.ui.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.engine.pdf.pdfinfo
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A dialog at its platform width never settles under Robolectric on screens 360dp wide or more.
@Config(qualifiers = "w320dp-h891dp")
class EditorScreenTest {
    /**
     * The Application that the activity under test also runs in, so documents written through its
     * repository appear on the Dashboard.
     */
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Statics outlive a test's Application here: AndroidViewModelFactory keeps the first one, and
     * FileProvider the first one's folders. Each test, and the tests after these, start clear.
     */
    @Before @After fun clearStatics() {
        // With the cached factory nulled, the next request for it builds one for the current
        // Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // Emptying FileProvider's path cache makes its roots be read again for this test's
        // folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * A document made through the app's repository; each page white with a red band on top. The
     * database outlives a test here, so each test names its document.
     */
    private fun document(title: String, pages: Int): Long = runBlocking {
        val id = app.repository.createSession(title, CaptureMode.DOCUMENT)
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        repeat(pages) { i ->
            val bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawRect(0f, 0f, 120f, 40f, Paint().apply { color = Color.RED })
            }
            // File names carry the document id and page index, so files from earlier tests in the
            // persisting folder are not overwritten. The processed copy starts as the same bytes
            // as the raw one.
            val raw = File(dir, "raw_${id}_$i.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
            val processed = File(dir, "page_${id}_$i.jpg").apply { writeBytes(raw.readBytes()) }
            app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = i, rawImagePath = raw.absolutePath,
                processedImagePath = processed.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(120f, 160f, 0f)))
        }
        id
    }

    /**
     * Exact text match; the overload further down allows substring matching.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles Compose before each poll so pending recompositions and effects settle before the
     * condition is read. Fails after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }
    /**
     * Reads straight from the repository, so null means the document has been deleted.
     */
    private fun stored(id: Long): ScanSession? = runBlocking { app.repository.getSessionWithPages(id) }
    /**
     * Decodes the first page's processed file, the image the editor rewrites after a change.
     */
    private fun image(id: Long): Bitmap = BitmapFactory.decodeFile(stored(id)!!.pages[0].processedImagePath)
    /**
     * True when at least one node with this description lacks the Disabled property. Used to wait
     * for Undo, Redo and Share to become available.
     */
    private fun enabled(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes()
        .any { SemanticsProperties.Disabled !in it.config }
    /**
     * Scrolls the label into view before clicking, for tools that lie beyond the visible part of
     * the tool row.
     */
    private fun tool(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /** The Dashboard's card of the document opens the Editor. */
    private fun openEditor(title: String) {
        waitFor { shows(title) }
        // Takes the first card with the title; when two documents share a title, that is the one
        // listed first.
        rule.onAllNodesWithText(title).onFirst().performClick()
        // Either the pager label or the no-pages message counts as opened, so the same helper
        // serves a document that has lost its pages.
        waitFor { shows("Page 1 of", substring = true) || shows("This document has no pages and cannot be opened.") }
    }

    private fun shows(text: String, substring: Boolean) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pagesShowAndPageThrough() {
        document("Pages", 2)
        openEditor("Pages")
        rule.onNodeWithText("Page 1 of 2").assertExists()
        // Swiping left on the first page moves the pager to the second.
        rule.onNodeWithContentDescription("Page 1").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Page 2 of 2").assertExists()
    }

    @Test
    fun documentWhosePagesAreGoneShowsTheMessageAndCloseReturns() {
        val id = document("Gone", 1)
        openEditor("Gone")
        // Deleting the only page on the Reorder screen takes the document; Back returns here.
        rule.onNodeWithText("Reorder").performClick()
        waitFor { rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Delete").performClick()
        // Polled until the repository no longer returns the document, showing that deleting its
        // only page removed the document itself.
        waitFor { stored(id) == null }
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor { shows("This document has no pages and cannot be opened.") }
        rule.onNodeWithText("Close").performClick()
        // The Dashboard's title text shows that Close left the Editor.
        waitFor { shows("ScanMatrix") }
    }

    @Test
    fun filterRendersTheCurrentPageAndStoresIt() {
        val id = document("Filtered", 1)
        openEditor("Filtered")
        rule.onNodeWithText("Filters").performClick()
        rule.onNodeWithText("Grayscale").performClick()
        waitFor { stored(id)!!.pages[0].filterType == ColorFilterType.GRAYSCALE }
        // Pixel (60, 15) lies in the red band. Pure red has red minus green of 255, so a
        // difference under 20 shows the band turned gray.
        val band = image(id).getPixel(60, 15)
        assertTrue(Color.red(band) - Color.green(band) < 20)
    }

    @Test
    fun filterAndRotateOfAPageWhoseImageIsGoneSaySo() {
        val id = document("Lost", 1)
        openEditor("Lost")
        // Deleting only the raw image is enough for Grayscale to fail with its load message.
        File(stored(id)!!.pages[0].rawImagePath).delete()
        rule.onNodeWithText("Filters").performClick()
        rule.onNodeWithText("Grayscale").performClick()
        // The clock is stepped by hand, so each message is seen before its snackbar times out.
        rule.mainClock.autoAdvance = false
        waitFor { rule.mainClock.advanceTimeByFrame(); shows("Failed to load bitmap for filtering.") }

        // The snackbar covers the tools until it times out.
        rule.mainClock.advanceTimeBy(5_000)
        // The processed image is deleted as well before Rotate, so rotation has no image left to
        // load.
        File(stored(id)!!.pages[0].processedImagePath).delete()
        rule.onNodeWithText("Rotate").performClick()
        waitFor { rule.mainClock.advanceTimeByFrame(); shows("Failed to load bitmap for rotation.") }
    }

    @Test
    fun rotateThenUndoAndRedo() {
        val id = document("Turned", 1)
        openEditor("Turned")
        rule.onNodeWithText("Rotate").performClick()
        waitFor { enabled("Undo Transformation") }
        // Rotating by 90 turns the 120x160 page into one 160 wide, so the stored angle and the
        // rewritten file's width move together. Undo restores 0 and 120; Redo restores 90 and 160.
        assertEquals(90 to 160, stored(id)!!.pages[0].rotationDegrees to image(id).width)

        rule.onNodeWithContentDescription("Undo Transformation").performClick()
        // Redo becoming enabled marks the undo as applied; after the redo it is disabled again,
        // which the later wait relies on.
        waitFor { enabled("Redo Transformation") }
        assertEquals(0 to 120, stored(id)!!.pages[0].rotationDegrees to image(id).width)

        rule.onNodeWithContentDescription("Redo Transformation").performClick()
        waitFor { !enabled("Redo Transformation") }
        assertEquals(90 to 160, stored(id)!!.pages[0].rotationDegrees to image(id).width)
    }

    @Test
    fun cropReorderAndAddPageOpenTheirScreens() {
        document("Moves", 2)
        openEditor("Moves")
        // Moving to page 2 first makes the return to page 1 after Back visible.
        rule.onNodeWithContentDescription("Page 1").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Reorder").performClick()
        waitFor { shows("Reorder Pages") }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The editor reloads at the first page, and the pager shows that page.
        waitFor { shows("Page 1 of 2") }
        rule.onNodeWithContentDescription("Page 1").assertIsDisplayed()

        // Crop reads the page by (page id, document id): swapped, it finds no page and Next does nothing.
        rule.onNodeWithContentDescription("Page 1").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Crop").performClick()
        waitFor { shows("Adjust Boundaries") }
        rule.onNodeWithText("Next").performClick()
        waitFor { shows("Page 1 of 2") }

        rule.onNodeWithText("Add Page").performClick()
        // The camera's capture button showing means Add Page opened the capture screen.
        waitFor { rule.onAllNodesWithContentDescription("Capture photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resizeSetsThePageFormat() {
        val id = document("Resized", 1)
        openEditor("Resized")
        tool("Resize")
        // The dialog lists formats by their display names, so the label is taken from the enum and
        // follows any change to it.
        rule.onNodeWithText(PageFormat.A4.displayName).performClick()
        // The format dialog closing is the sign that the choice was applied.
        waitFor { !shows("Select Output Page Format") }
        assertEquals(PageFormat.A4, stored(id)!!.pages[0].pageFormat)
    }

    @Test
    fun renameTheTitle() {
        val id = document("Letter", 1)
        openEditor("Letter")
        // Robolectric's 320dp screen leaves the title no width beside the top bar's actions.
        rule.onNodeWithText("Letter").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Title").performTextClearance()
        rule.onNodeWithText("Title").performTextInput("Invoice March")
        rule.onNodeWithText("Save").performClick()
        waitFor { !shows("Rename Document") }
        // The new title is checked both in storage and back on the Editor's screen.
        assertEquals("Invoice March", stored(id)!!.title)
        rule.onNodeWithText("Invoice March").assertExists()
    }

    @Test
    fun cleanupStrokeIsPaintedIntoThePage() {
        val id = document("Cleaned", 1)
        openEditor("Cleaned")
        tool("Clean Up")
        rule.onNodeWithContentDescription("Page clean-up").performTouchInput {
            // The page is fitted in the canvas; the stroke crosses the red band 15 px from the top.
            val scale = min(width / 120f, height / 160f)
            val left = (width - 120f * scale) / 2f
            val y = (height - 160f * scale) / 2f + 15f * scale
            swipe(Offset(left + 20f * scale, y), Offset(left + 100f * scale, y), 300)
        }
        // The file is read while the editor may still be writing it.
        waitFor { runCatching { Color.green(image(id).getPixel(60, 15)) > 200 }.getOrDefault(false) }
        rule.onNodeWithText("Done").performClick()
        // Done leaves clean-up mode; the Filters tool being present again shows the normal tool
        // row is back.
        rule.onNodeWithText("Filters").assertExists()
    }

    @Test
    fun deletePagesThenTheLastOneLeavesForTheLibrary() {
        val id = document("Deleted", 2)
        openEditor("Deleted")
        tool("Delete")
        waitFor { shows("Page 1 of 1") }
        // After one Delete, the stored document keeps a single page, at index 0.
        assertEquals(listOf(0), stored(id)!!.pages.map { it.pageIndex })

        tool("Delete")
        waitFor { shows("ScanMatrix") }
        // Deleting the last page deletes the document and returns to the Dashboard.
        assertNull(stored(id))
    }

    @Test
    fun saveChangesThenSaveAsPdfWithEachPagesFormatAndShareIt() {
        val other = document("Exported", 1)
        // A second later, so that this document is listed first.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1_000)
        val id = document("Exported", 3)
        // Page 1 stays Original (sized from its picture); the watermark makes it a watermarked PDF.
        runBlocking {
            val pages = app.repository.getSessionWithPages(id)!!.pages
            // Pages 2 and 3 get the A4 and business-card formats, so the PDF's three pages differ
            // in size.
            app.repository.updatePage(pages[1].copy(pageFormat = PageFormat.A4))
            app.repository.updatePage(pages[2].copy(pageFormat = PageFormat.BUSINESS_CARD))
            app.repository.updateWatermark(id, "DRAFT")
        }
        // The other document of the same title is exported first.
        waitFor { shows("Exported") }
        // onLast picks the older document, which is listed after the newer one.
        rule.onAllNodesWithText("Exported").onLast().performClick()
        waitFor { shows("Page 1 of 1") }
        rule.onNodeWithText("Save PDF").performClick()
        // Waiting for the older document's export path confirms its PDF was written before the
        // newer document is exported.
        waitFor { stored(other)!!.pdfExportPath != null }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { shows("ScanMatrix") }
        // openEditor takes the first card, which is now the three-page document.
        openEditor("Exported")
        rule.onNodeWithText("Save Changes").performClick()
        rule.onNodeWithText("Save PDF").performClick()
        // Share is enabled only once the export has produced a file, so this wait covers both
        // clicks.
        waitFor { enabled("Share") }
        val pdf = File(stored(id)!!.pdfExportPath!!)
        // pdfinfo runs as an external process, so it must be on the PATH. The -f 1 -l 3 options
        // make it print a size line for each of pages 1 to 3.
        val info = ProcessBuilder("pdfinfo", "-f", "1", "-l", "3", pdf.absolutePath).start().inputStream.bufferedReader().readText()
        assertTrue(info, Regex("Pages:\\s+3").containsMatchIn(info))
        val sizes = Regex("Page\\s+\\d size:\\s+([\\d.]+ x [\\d.]+)").findAll(info).map { it.groupValues[1] }.toList()
        // Sizes are in page order: page 1 sized from its picture under Original, page 2 A4, page 3
        // business card. The captured text is compared exactly, rounding included.
        assertEquals(listOf("631 x 842", "595 x 841", "252 x 144"), sizes)

        rule.onNodeWithContentDescription("Share").performClick()
        rule.waitForIdle()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // Share starts a chooser; the Intent in its EXTRA_INTENT is the actual send, checked for
        // its action and PDF type.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // The other document of the same title kept its own PDF.
        assertTrue(Regex("Pages:\\s+1").containsMatchIn(pdfinfo(File(stored(other)!!.pdfExportPath!!))))
    }
}
