/*
 * Checks the Dashboard's list, menus, banners and limits against the running app, creating
 * documents straight through app.repository and reading them back from its allSessions flow. The
 * screen loads and changes data off the main thread, so every check after an action waits in
 * waitFor until the UI or the repository shows the result. Toasts are read from Robolectric's
 * ShadowToast. The fixed narrow screen set by @Config lets dialogs that hold a text field settle.
 */
package com.lanvovia.scanner.ui.dashboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanSession
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Dashboard's jobs, from the running app: MainActivity, its screens, view model and repository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider screens make a dialog holding a text field never settle under Robolectric.
@Config(qualifiers = "w320dp-h1000dp")
class DashboardScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    private val repository = app.repository

    /** The database is a process-wide singleton: each test starts from an empty one. */
    @Before
    fun emptyDatabase() = runBlocking { repository.allSessions.first().forEach { repository.deleteSession(it.id) } }

    /** A document with [pages] page images, stored as the app stores them. */
    private fun document(title: String, pages: Int = 1): Long = runBlocking {
        // Every page gets an 8x8 JPEG, which is enough for the list's thumbnails, and a quad
        // covering the whole image.
        val id = repository.createSession(title, CaptureMode.DOCUMENT)
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        repeat(pages) { i ->
            val file = File(dir, "p_${id}_$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            repository.addPage(id, DocumentPage(sessionId = id, pageIndex = i, rawImagePath = file.path, processedImagePath = file.path, cropQuad = Quadrilateral.defaultFromBounds(8f, 8f)))
        }
        id
    }

    private fun stored(id: Long): ScanSession? = runBlocking { repository.allSessions.first().find { it.id == id } }

    /** Waits for the documents that the start screen lists (the list loads off the main thread). */
    private fun start(vararg titles: String) = waitFor { titles.all { shows(it) } }

    /**
     * Searches the unmerged tree, because text inside a clickable card is merged into the card's
     * own node.
     */
    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    /** Opens the menu of the card titled [title] and picks [action]. */
    private fun menu(action: String, title: String = "Invoice") {
        // Chooses the "More options" button inside the card whose text includes [title], since
        // every card has one.
        rule.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText(title))).performClick()
        // Limits the match to the popup, so the action is not confused with the same text
        // elsewhere on screen.
        rule.onNode(hasText(action) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Waits while the main looper runs, for work that the view model hands back to it. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun showsDescription(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listFiltersByTabAndSearch() {
        document("Invoice", pages = 2)
        val receipt = document("Receipt")
        runBlocking { repository.toggleFavorite(receipt) }
        start("Invoice", "Receipt")
        // The card line shows the page count and the folder; "All" here, as no folder was set.
        rule.onNodeWithText("2 pages · All").assertExists()
        click("Favorites")
        // The Favorites tab lists only the starred Receipt and counts one document.
        assertTrue(!shows("Invoice") && shows("Receipt") && shows("1 document"))
        click("Home")
        // The search field is the only text field on the start screen; "inv" finds "Invoice"
        // regardless of letter case.
        rule.onNode(hasSetTextAction()).performTextInput("inv")
        assertTrue(shows("Invoice") && !shows("Receipt"))
        rule.onNodeWithContentDescription("Clear search").performClick()
        assertTrue(shows("Invoice") && shows("Receipt"))
        rule.onNode(hasSetTextAction()).performTextInput("tax")
        rule.onNodeWithText("No documents found").assertExists()

        click("Settings")
        // A fresh library is on the free plan, which Settings names with its limit of three scans.
        rule.onNodeWithText("FREE STARTER (3 SCANS)").assertExists()
    }

    @Test
    fun tappingADocumentOpensTheEditorButNotForAnEmptyOne() {
        document("Invoice")
        val empty = document("Scrap", pages = 0)
        // With a PDF path set, this pageless document is listed, while the pageless one in
        // theBannerRemovesEmptyDocuments, which has none, is hidden.
        val pdf = File(app.filesDir, "scans/pdf/Scrap.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
        runBlocking { repository.updatePdfPath(empty, pdf.path) }
        start("Invoice", "Scrap")
        click("Scrap")
        // A document with no pages shows a toast and stays on the list instead of opening.
        assertEquals("This document has 0 pages and cannot be opened. Delete it to clean up.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Recent Documents").assertExists()
        click("Invoice")
        waitFor { showsDescription("Edit Title") && shows("Invoice") }
    }

    @Test
    fun renameSavesTheNewTitle() {
        val id = document("Invoice")
        start("Invoice")
        menu("Rename")
        // hasText("Invoice") selects the rename dialog's field, not the empty search field, which
        // also accepts text.
        rule.onNode(hasSetTextAction() and hasText("Invoice")).performTextReplacement("Tax 2024")
        click("Save")
        waitFor { shows("Tax 2024") }
        assertEquals("Tax 2024", stored(id)!!.title)
    }

    @Test
    fun deleteRemovesDocumentsAndEachMessageShowsOnce() {
        val first = document("Invoice")
        val second = document("Receipt")
        start("Invoice", "Receipt")
        menu("Delete")
        waitFor { !shows("Invoice") }
        menu("Delete", "Receipt")
        waitFor { shows("No documents yet") }
        assertEquals(null, stored(first) ?: stored(second))
        // The same message twice shows twice: the screen clears it once shown.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Document deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun duplicateAddsACopy() {
        document("Invoice", pages = 2)
        start("Invoice")
        menu("Duplicate")
        waitFor { shows("Invoice (Copy)") }
        // The copy carries over both pages, not just the title.
        assertEquals(2, runBlocking { repository.allSessions.first() }.single { it.title == "Invoice (Copy)" }.pageCount)
        assertEquals("Document duplicated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theStarTogglesFavourite() {
        val id = document("Invoice")
        start("Invoice")
        rule.onNodeWithContentDescription("Favorite").performClick()
        waitFor { stored(id)!!.isFavorite }
        click("Favorites")
        rule.onNodeWithText("Invoice").assertExists()
    }

    @Test
    fun moveToFolderAndTheFilesTabFiltersByFolder() {
        val id = document("Invoice")
        document("Receipt")
        start("Invoice", "Receipt")
        menu("Move to Folder")
        // "Work" is a folder choice offered by the Move to Folder dialog.
        click("Work")
        waitFor { stored(id)!!.folder == "Work" }
        click("Files")
        click("Work")
        waitFor { !shows("Receipt") }
        // After the move, the card line shows the folder name in place of "All".
        rule.onNodeWithText("1 page · Work").assertExists()
        click("Personal")
        rule.onNodeWithText("No documents yet").assertExists()
    }

    @Test
    fun protectThenUnprotect() {
        val id = document("Invoice")
        start("Invoice")
        menu("Protect")
        waitFor { stored(id)!!.isProtected }
        // After Protect, the same menu offers Unprotect for the document.
        menu("Unprotect")
        waitFor { ShadowToast.getTextOfLatestToast() == "Protection removed" }
        assertTrue(!stored(id)!!.isProtected)
    }

    @Test
    fun theBannerRemovesEmptyDocuments() {
        document("Invoice")
        document("Scrap", pages = 0)
        start("Invoice")
        // The pageless document is left out of the list and counted in the banner instead.
        rule.onNodeWithText("1 empty document has no pages").assertExists()
        assertTrue(!shows("Scrap"))
        click("Remove")
        waitFor { !shows("1 empty document has no pages") }
        // Remove deletes only the pageless document from the repository.
        assertEquals(listOf("Invoice"), runBlocking { repository.allSessions.first() }.map { it.title })
        assertEquals("Removed 1 empty invalid document", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanOpensTheCameraUntilTheFreeLimitThenTheUpgradeDialog() {
        document("One")
        start("One")
        click("Scan")
        waitFor { showsDescription("Capture photo") }
        // Backs out of the camera so that the next Scan starts again from the Dashboard.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        document("Two")
        document("Three")
        start("Three")
        click("Scan")
        // At three documents the limit is reached: Scan shows the upgrade message and the camera
        // does not open.
        waitFor { shows("Free Starter is full. Your library can hold up to 3 active documents.") }
        assertTrue(!showsDescription("Capture photo"))
    }

    @Test
    fun galleryImagesBecomeADocumentThatOpens() {
        val image = File(app.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        click("Gallery")
        // peekNextStartedActivityForResult reads the picker request without removing it, so
        // receiveResult can answer the same intent.
        val request = shadowOf(rule.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitFor { showsDescription("Edit Title") }
        val imported = runBlocking { repository.allSessions.first() }.single()
        // One picked image becomes one document with one page, and that document opens.
        assertEquals(1, imported.pageCount)
        rule.onNodeWithText(imported.title).assertExists()
    }
}
