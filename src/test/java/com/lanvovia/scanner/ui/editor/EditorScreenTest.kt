package com.lanvovia.scanner.ui.editor

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanSession
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorScreenTest {
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    private val register = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(register).around(rule)

    private val navigation = mutableListOf<String>()

    /** A document made through the app's repository; each page is white with a red band on top. */
    private fun document(pages: Int): Long = runBlocking {
        val id = app.repository.createSession("Letter", CaptureMode.DOCUMENT)
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        repeat(pages) { i ->
            val bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawRect(0f, 0f, 120f, 40f, Paint().apply { color = Color.RED })
            }
            val raw = File(dir, "raw_${id}_$i.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
            val processed = File(dir, "page_${id}_$i.jpg").apply { writeBytes(raw.readBytes()) }
            app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = i, rawImagePath = raw.absolutePath,
                processedImagePath = processed.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(120f, 160f, 0f)))
        }
        id
    }

    private fun openEditor(id: Long): EditorViewModel {
        val vm = EditorViewModel(app)
        rule.setContent {
            EditorScreen(vm, id, { navigation += "back" }, { navigation += "camera $it" },
                { page, session -> navigation += "crop $page $session" }, { navigation += "reorder $it" },
                { navigation += "library" })
        }
        waitFor { vm.uiState.value.session != null || vm.uiState.value.isInvalidSession }
        return vm
    }

    private fun stored(id: Long): ScanSession? = runBlocking { app.repository.getSessionWithPages(id) }
    private fun image(page: DocumentPage): Bitmap = BitmapFactory.decodeFile(page.processedImagePath)
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    @Test
    fun pagesShowAndPageThrough() {
        openEditor(document(2))
        rule.onNodeWithText("Page 1 of 2").assertExists()
        rule.onNodeWithContentDescription("Page 1").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Page 2 of 2").assertExists()
    }

    @Test
    fun documentWithoutPagesShowsTheMessageAndCloseReturns() {
        openEditor(runBlocking { app.repository.createSession("Empty", CaptureMode.DOCUMENT) })
        rule.onNodeWithText("This document has no pages and cannot be opened.").assertExists()
        rule.onNodeWithText("Close").performClick()
        assertEquals(listOf("back"), navigation)
    }

    @Test
    fun filterRendersTheCurrentPageAndStoresIt() {
        val id = document(1)
        openEditor(id)
        rule.onNodeWithText("Filters").performClick()
        rule.onNodeWithText("Grayscale").performClick()
        waitFor { stored(id)!!.pages[0].filterType == ColorFilterType.GRAYSCALE }
        val band = image(stored(id)!!.pages[0]).getPixel(60, 15)
        assertTrue(Color.red(band) - Color.green(band) < 20)
    }

    @Test
    fun rotateThenUndoAndRedo() {
        val id = document(1)
        val vm = openEditor(id)
        rule.onNodeWithText("Rotate").performClick()
        waitFor { vm.uiState.value.session!!.pages[0].rotationDegrees == 90 }
        assertEquals(160, image(stored(id)!!.pages[0]).width)

        rule.onNodeWithContentDescription("Undo Transformation").performClick()
        waitFor { vm.uiState.value.session!!.pages[0].rotationDegrees == 0 }
        assertEquals(120, image(stored(id)!!.pages[0]).width)

        rule.onNodeWithContentDescription("Redo Transformation").performClick()
        waitFor { vm.uiState.value.session!!.pages[0].rotationDegrees == 90 }
        assertEquals(160, image(stored(id)!!.pages[0]).width)
        assertTrue(vm.uiState.value.session!!.pages[0].redoStack.isEmpty())
    }

    @Test
    fun cropReorderAndAddPageOpenTheirScreens() {
        val id = document(1)
        openEditor(id)
        val pageId = stored(id)!!.pages[0].id
        rule.onNodeWithText("Crop").performClick()
        rule.onNodeWithText("Reorder").performClick()
        rule.onNodeWithText("Add Page").performClick()
        assertEquals(listOf("crop $pageId $id", "reorder $id", "camera $id"), navigation)
    }

    @Test
    fun resizeSetsThePageFormat() {
        val id = document(1)
        val vm = openEditor(id)
        rule.onNodeWithText("Resize").performScrollTo().performClick()
        rule.onNodeWithText(PageFormat.A4.displayName).performClick()
        waitFor { vm.uiState.value.session!!.pages[0].pageFormat == PageFormat.A4 }
        assertEquals(PageFormat.A4, stored(id)!!.pages[0].pageFormat)
        rule.onNodeWithText("Select Output Page Format").assertDoesNotExist()
    }

    @Test
    fun renameTheTitle() {
        val id = document(1)
        openEditor(id)
        // Robolectric's 320dp screen leaves the title no width beside the top bar's actions.
        rule.onNodeWithText("Letter").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Title").performTextClearance()
        rule.onNodeWithText("Title").performTextInput("Invoice March")
        rule.onNodeWithText("Save").performClick()
        waitFor { stored(id)!!.title == "Invoice March" }
        rule.onNodeWithText("Invoice March").assertExists()
    }

    @Test
    fun cleanupStrokeIsPaintedIntoThePage() {
        val id = document(1)
        openEditor(id)
        rule.onNodeWithText("Clean Up").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Page clean-up").performTouchInput {
            // The page is fitted in the canvas; the stroke crosses the red band 15 px from the top.
            val scale = min(width / 120f, height / 160f)
            val y = (height - 160f * scale) / 2f + 15f * scale
            val left = (width - 120f * scale) / 2f
            swipe(Offset(left + 20f * scale, y), Offset(left + 100f * scale, y), 300)
        }
        waitFor { Color.green(image(stored(id)!!.pages[0]).getPixel(60, 15)) > 200 }
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Filters").assertExists()
    }

    @Test
    fun deletePagesThenTheLastOneLeavesForTheLibrary() {
        val id = document(2)
        val vm = openEditor(id)
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        waitFor { vm.uiState.value.session!!.pages.size == 1 }
        assertEquals(0, stored(id)!!.pages[0].pageIndex)
        rule.onNodeWithText("Page 1 of 1").assertExists()

        rule.onNodeWithText("Delete").performScrollTo().performClick()
        waitFor { navigation == listOf("library") }
        assertEquals(null, stored(id))
    }

    @Test
    fun saveChangesThenSaveAsPdfAndShareIt() {
        val id = document(2)
        openEditor(id)
        rule.onNodeWithText("Save Changes").performClick()
        rule.onNodeWithText("Save PDF").performClick()
        waitFor { stored(id)!!.pdfExportPath != null }
        val pdf = File(stored(id)!!.pdfExportPath!!)
        val info = ProcessBuilder("pdfinfo", pdf.absolutePath).start().inputStream.bufferedReader().readText()
        assertTrue(info, Regex("Pages:\\s+2").containsMatchIn(info))

        rule.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
    }
}
