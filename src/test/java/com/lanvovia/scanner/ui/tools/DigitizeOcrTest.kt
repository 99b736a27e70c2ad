/*
 * Tests the Digitize dialog end to end under Robolectric. Each test draws text onto a page image,
 * stores it as a one-page document, opens the dialog from the Dashboard card through the Editor,
 * and waits for recognition. The tests then check the recognized text, saving edited text to the
 * page, and copying and exporting it. They also check the analysis tab's summary, contact and
 * email actions, which hand off through the clipboard or through started intents that Robolectric
 * records. A page with no lines checks the empty result.
 */
package com.lanvovia.scanner.ui.tools

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DigitizeOcrTest {
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Five lines read as a name, a company, a phone number, an email address and a request. The
     * analysis test expects each to land in its matching field.
     */
    private val card = listOf("Jane Cooper", "Acme Studio Inc", "Phone 555-123-4567", "jane@acme.com", "Please review and sign by Friday")

    /** A one-page document whose page is the given lines drawn large in black on white. */
    private fun document(title: String, lines: List<String>): Long = runBlocking {
        // Height grows 90 px per line on top of 100 px. Five lines give a 1000x550 image with
        // baselines from 80 to 440; no lines leave a blank 1000x100 page.
        val bitmap = Bitmap.createBitmap(1000, 100 + lines.size * 90, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 80f + i * 90f, paint) }
        // Saved as lossless PNG named after the title, and used as both the raw and the processed
        // image, so recognition reads exactly the drawn text.
        val file = File(app.filesDir, "$title.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val id = app.repository.createSession(title, CaptureMode.DOCUMENT)
        app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = 0, rawImagePath = file.path, processedImagePath = file.path,
            cropQuad = Quadrilateral.defaultFromBounds(bitmap.width.toFloat(), bitmap.height.toFloat())))
        id
    }

    /** Dashboard card → Editor → Digitize, then waits until the dialog shows its text tab. */
    private fun digitize(title: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Digitize").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Digitize").performClick()
        // Recognition can take a while, so the wait for the Copy button, shown with the text tab,
        // allows 60 seconds.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Copy").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The recognized text stored on the page, null until something has been saved.
     */
    private fun recognized(id: Long) = runBlocking { app.repository.getSessionWithPages(id)!!.pages[0].recognizedText }
    /**
     * Text of the first item of the current primary clip.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Takes the next activity Robolectric recorded as started and removes it, so the following
     * call sees the one after.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun digitizeReadsTheDrawnPageAndSavesTheEditedText() {
        val id = document("OCR Card", card)
        digitize("OCR Card")
        rule.onNodeWithText("Jane Cooper", substring = true).assertExists()
        rule.onNodeWithText("555-123-4567", substring = true).assertExists()

        // The only node accepting text input is the editable result field.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Call Jane Cooper")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { recognized(id) != null }
        assertEquals("Call Jane Cooper", recognized(id))
        // The saved text comes back without a new recognition.
        rule.onNodeWithText("Digitize").performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("Call Jane Cooper")
    }

    @Test
    fun copyAndExportTheText() {
        document("OCR Notes", card)
        digitize("OCR Notes")
        // The text is read from the field's semantics, so the copy and export checks compare
        // against exactly what the dialog shows.
        val text = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        rule.onNodeWithText("Copy").performClick()
        assertEquals(text, clip())

        rule.onNodeWithText("Export").performClick()
        // Export opens a chooser wrapping a send intent, whose stream URI ends in the title plus
        // .txt.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("OCR Notes.txt", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // The file behind that URI is written under the cache directory's scans folder.
        assertEquals(text, File(app.cacheDir, "scans/OCR Notes.txt").readText())
    }

    @Test
    fun analysisShowsTheContactAndDraftEmailAndSendsThem() {
        document("OCR Contact", card)
        digitize("OCR Contact")
        rule.onNodeWithText("AI Analysis").performClick()
        // The summary joins the name and company with a middle dot, repeats the request line, and
        // counts one action item.
        rule.onNodeWithText("Document identified from Jane Cooper · Acme Studio Inc. Please review and sign by Friday " +
            "Highlights include 1 pending action item(s) or deadline(s).").assertExists()
        // Action items are listed with a ballot box before them.
        rule.onNodeWithText("☐ Please review and sign by Friday").assertExists()

        // Scrolled into view before clicking, as these buttons may lie below the visible part of
        // the tab.
        rule.onNodeWithText("Save Contact").performScrollTo().performClick()
        val contact = started()
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.action)
        assertEquals("Jane Cooper", contact.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("555-123-4567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertEquals("jane@acme.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL))

        rule.onNodeWithText("Copy Email").performScrollTo().performClick()
        // The drafted email starts with a subject line naming the document, then a greeting to the
        // recognized name.
        assertTrue(clip().startsWith("Subject: Scanned Document: OCR Contact\n\nHi Jane Cooper,"))
        rule.onNodeWithText("Share Email").performScrollTo().performClick()
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sharing sends the same text that Copy Email placed on the clipboard.
        assertEquals(clip(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aBlankPageGivesEmptyTextAndTheNoTextAnalysis() {
        document("OCR Blank", emptyList())
        digitize("OCR Blank")
        // A blank page gives an empty field rather than an error.
        rule.onNode(hasSetTextAction()).assertTextEquals("")
        rule.onNodeWithText("AI Analysis").performClick()
        rule.onNodeWithText("No readable text detected", substring = true).assertExists()
    }
}
