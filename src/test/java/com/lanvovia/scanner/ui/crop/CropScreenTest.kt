package com.lanvovia.scanner.ui.crop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class CropScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    private val vm = CropViewModel(app)
    private val sessionId: Long
    private val pageId: Long
    private var opened = ""
    private val raw: File
    private lateinit var activity: ComponentActivity

    init {
        // A white page on a dark desk, 400x560; the stored quad is inset 8%.
        val picture = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.rgb(40, 40, 48))
            drawRect(60f, 80f, 340f, 480f, Paint().apply { color = Color.WHITE })
        }
        val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
        raw = File(dir, "raw.jpg").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        sessionId = runBlocking { app.repository.createSession("Letter", CaptureMode.DOCUMENT) }
        pageId = runBlocking {
            app.repository.addPage(sessionId, DocumentPage(
                sessionId = sessionId, pageIndex = 0, rawImagePath = raw.absolutePath,
                processedImagePath = File(dir, "page.jpg").absolutePath,
                cropQuad = Quadrilateral.defaultFromBounds(400f, 560f)
            ))
        }
    }

    private fun open() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            activity = it
            it.setContent {
                CropScreen(vm, pageId, sessionId, onNavigateBack = { opened = "back" },
                    onNavigateToEditor = { opened = "editor $it" })
            }
        }
        await { vm.uiState.value.currentQuad != null }
    }

    private fun await(done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); done() }

    private val quad get() = vm.uiState.value.currentQuad!!

    @Test
    fun loadShowsThePictureWithItsQuad() {
        open()
        assertEquals(Quadrilateral.defaultFromBounds(400f, 560f), quad)
        rule.onNodeWithText("Adjust Boundaries").assertExists()
        // The picture is fitted below the bar at scale 1, 88px down: the page is white, the desk dark.
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        assertTrue(Color.green(screen.getPixel(200, 152 + 280)) > 200)
        assertTrue(Color.green(screen.getPixel(10, 152 + 300)) < 80)
    }

    @Test
    fun draggingACornerShowsTheLoupeAndKeepsItInsideThePicture() {
        open()
        // The canvas fills the width below the 64dp bar; the 400x560 picture is fitted into it.
        val canvasH = rule.onRoot().fetchSemanticsNode().size.height - 64f
        val scale = minOf(400f / 400f, canvasH / 560f)
        val left = (400f - 400f * scale) / 2f
        val top = 64f + (canvasH - 560f * scale) / 2f
        val tl = quad.topLeft
        rule.onRoot().performTouchInput {
            down(Offset(left + tl.x * scale, top + tl.y * scale))
            moveTo(Offset(left + tl.x * scale - 10f, top + tl.y * scale - 10f))
        }
        rule.waitForIdle()
        assertTrue(vm.uiState.value.isDraggingHandle)
        rule.onRoot().performTouchInput { moveTo(Offset(-30f, 20f)); up() }
        rule.waitForIdle()
        assertEquals(false, vm.uiState.value.isDraggingHandle)
        assertEquals(ScanPoint(0f, 0f), quad.topLeft)
    }

    @Test
    fun fullResetsToTheWholePictureAndAutoFindsThePage() {
        open()
        rule.onNodeWithText("Full").performClick()
        assertEquals(Quadrilateral.defaultFromBounds(400f, 560f, 0f), quad)
        rule.onNodeWithText("Auto").performClick()
        await { !vm.uiState.value.isDetecting }
        val found = listOf(ScanPoint(60f, 80f), ScanPoint(340f, 80f), ScanPoint(340f, 480f), ScanPoint(60f, 480f))
        quad.points.zip(found).forEach { (p, e) ->
            assertTrue("$p near $e", kotlin.math.hypot(p.x - e.x, p.y - e.y) < 12f)
        }
    }

    @Test
    fun autoOnAPictureWithoutAPageSaysSo() {
        val blank = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 40, 48)) }
        raw.outputStream().use { blank.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        open()
        rule.onNodeWithText("Auto").performClick()
        await { rule.onAllNodesWithText("Couldn't find all four edges", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Quadrilateral.defaultFromBounds(400f, 560f), quad)
    }

    @Test
    fun rotateTurnsThePicture() {
        open()
        rule.onNodeWithContentDescription("Rotate").performClick()
        val bmp = vm.uiState.value.rawBitmap!!
        assertEquals(560 to 400, bmp.width to bmp.height)
        assertEquals(Quadrilateral.defaultFromBounds(560f, 400f), quad)
    }

    @Test
    fun nextSavesTheCroppedPageAndOpensTheEditor() {
        open()
        rule.onNodeWithText("Next").performClick()
        await { opened.isNotEmpty() }
        assertEquals("editor $sessionId", opened)
        val page = runBlocking { app.repository.getSessionWithPages(sessionId)!!.pages.single() }
        val saved = android.graphics.BitmapFactory.decodeFile(page.processedImagePath)
        assertEquals(336 to 470, saved.width to saved.height)
    }

    @Test
    fun backLeaves() {
        open()
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals("back", opened)
    }
}
