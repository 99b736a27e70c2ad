/*
 * Exercises the Reorder screen reached the way a user reaches it, from the Dashboard card through
 * the Editor, on a document of three single-colour pages. Setup first deletes every stored
 * document, so the repository holds only this one. Tiles are identified by sampling the drawn
 * window at each tile's centre and matching the nearest of the three colours. Stored order is read
 * back from the page file names. The tests show that moves stay on screen until Done saves them,
 * Back discards them, and Delete is stored at once.
 */
package com.lanvovia.scanner.ui.reorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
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
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Reorder screen as the app opens it: Dashboard, the document, the Editor's Reorder tool. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ReorderScreenTest {
    // A standard test dispatcher brings the screen's coroutines back to the main thread after the
    // repository's IO work, as the app's main dispatcher does (the default one resumes in place).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    /**
     * Index i in this list is the colour of page i; the page files and storedColors both rely on
     * that.
     */
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    /**
     * Id of the document created in setup, read by storedColors and the delete test.
     */
    private var sessionId = 0L

    /** A document of three pages, each a solid 72x100 picture of one colour. */
    @Before
    fun openReorder() {
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        sessionId = runBlocking {
            // The database outlives each test's app: earlier tests' documents go first.
            app.repository.allSessions.first().forEach { app.repository.deleteSession(it.id) }
            app.repository.createSession("Three pages", CaptureMode.DOCUMENT)
        }
        colors.forEachIndexed { i, c ->
            val f = File(dir, "page$i.jpg")
            // Each file, named page0.jpg to page2.jpg, is filled with one colour throughout, so
            // any pixel of its tile gives the colour despite JPEG compression.
            f.outputStream().use { Bitmap.createBitmap(72, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            runBlocking {
                app.repository.addPage(sessionId, DocumentPage(sessionId = sessionId, pageIndex = i, rawImagePath = f.absolutePath,
                    processedImagePath = f.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(72f, 100f)))
            }
        }
        waitFor("Three pages")
        rule.onNodeWithText("Three pages").performClick()
        reorder()
    }

    private fun reorder() {
        waitFor("Reorder")
        rule.onNodeWithText("Reorder").performClick()
        waitFor("Reorder Pages")
        // All three tiles, found by a description containing Page, must be present before a test
        // touches them.
        await { rule.onAllNodesWithContentDescription("Page", substring = true).fetchSemanticsNodes().size == 3 }
    }

    private fun waitFor(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idles the main looper on every poll so posted work and dispatcher resumptions run. Gives up
     * after 30 seconds.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Back in the Editor. */
    private fun awaitEditor() = await { rule.onAllNodesWithText("Reorder Pages").fetchSemanticsNodes().isEmpty() }

    /**
     * Orders stored pages by index and maps each to its colour through the last digit in its file
     * path, so page2.jpg becomes BLUE.
     */
    private fun storedColors() = runBlocking { app.repository.getSessionWithPages(sessionId)!!.pages }
        .sortedBy { it.pageIndex }.map { colors[it.processedImagePath.last { c -> c.isDigit() }.digitToInt()] }

    /** The colour in the middle of the tile showing page [n]. */
    private fun tileColor(n: Int): Int {
        rule.waitForIdle()
        // Draws the whole window into a bitmap so the tiles' rendered pixels can be read.
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        val c = rule.onNodeWithContentDescription("Page $n").fetchSemanticsNode().boundsInWindow.center
        val p = screen.getPixel(c.x.toInt(), c.y.toInt())
        // Picks the palette colour with the smallest summed red, green and blue difference from
        // the sampled pixel, which absorbs scaling and compression shifts.
        return colors.minBy { Math.abs(Color.red(it) - Color.red(p)) + Math.abs(Color.green(it) - Color.green(p)) + Math.abs(Color.blue(it) - Color.blue(p)) }
    }

    @Test
    fun movingPagesChangesTheGridAndOnlyContinueSavesIt() {
        assertEquals(colors, (1..3).map { tileColor(it) })
        // Moving the first page later swaps it with the second, so red, green, blue becomes green,
        // red, blue on screen.
        rule.onAllNodesWithContentDescription("Move later")[0].performClick()
        assertEquals(listOf(Color.GREEN, Color.RED, Color.BLUE), (1..3).map { tileColor(it) })

        rule.onNodeWithContentDescription("Back").performClick()
        awaitEditor()
        // Back discards the unsaved move, so storage keeps the original order.
        assertEquals(colors, storedColors())

        reorder()
        // Moving the third page earlier puts blue before green, and Done stores red, blue, green.
        rule.onAllNodesWithContentDescription("Move earlier")[2].performClick()
        rule.onNodeWithContentDescription("Done").performClick()
        awaitEditor()
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN), storedColors())
    }

    @Test
    fun deletingAPageRemovesItAndRenumbersTheRest() {
        val green = runBlocking { app.repository.getSessionWithPages(sessionId)!!.pages[1] }
        // The second tile's Delete removes the green page.
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        await { rule.onAllNodesWithContentDescription("Page", substring = true).fetchSemanticsNodes().size == 2 }
        assertEquals(listOf(Color.RED, Color.BLUE), storedColors())
        assertEquals(listOf(0, 1), runBlocking { app.repository.getSessionWithPages(sessionId)!!.pages.map { it.pageIndex } })
        // The page's image file is deleted along with its stored row.
        assertFalse(File(green.processedImagePath).exists())
        assertEquals(listOf(Color.RED, Color.BLUE), (1..2).map { tileColor(it) })
        // No tile still carries the label 3 once two pages remain.
        rule.onNodeWithText("3").assertDoesNotExist()
    }
}
