/*
 * Opens the Crop screen the way a user reaches it, on a one-page document built in openCrop, then
 * drives its canvas with touch input and checks the result in two ways. One is the pixels of a
 * screenshot of the decor view. The other is the page the repository stores after Next. onScreen
 * converts picture coordinates to window positions, and toRoot converts those to the root node's
 * local coordinates, which touch input needs. The fixed screen size in @Config makes that layout
 * the same in every run.
 */
package com.lanvovia.scanner.ui.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import java.io.File
import kotlin.math.hypot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Crop screen as the app opens it: Dashboard, the document, the Editor's Crop tool. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CropScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
    /**
     * Page images are written where the app keeps its documents, so the files sit beside the app's
     * own.
     */
    private val dir = File(app.filesDir, "scans/documents").apply { mkdirs() }
    private val raw = File(dir, "raw.jpg")
    private var sessionId = 0L

    /** A white page (60,80)-(340,480) on a dark desk, 400x560; the stored quad is inset 8%. */
    private fun openCrop(page: Boolean = true, rotation: Int = 0) {
        // 400x560 picture; the desk colour (40,40,48) has a green value of 40, so isLight reads it
        // as dark.
        val picture = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.rgb(40, 40, 48))
            if (page) drawRect(60f, 80f, 340f, 480f, Paint().apply { color = Color.WHITE })
        }
        raw.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The processed image starts as an exact copy of the raw one; Next replaces it with the
        // cropped page.
        val processed = raw.copyTo(File(dir, "page.jpg"), overwrite = true)
        sessionId = runBlocking {
            // The database outlives each test's app: earlier tests' documents go first.
            app.repository.allSessions.first().forEach { app.repository.deleteSession(it.id) }
            val id = app.repository.createSession("Letter", CaptureMode.DOCUMENT)
            app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = 0, rawImagePath = raw.absolutePath,
                processedImagePath = processed.absolutePath, cropQuad = Quadrilateral.defaultFromBounds(400f, 560f), rotationDegrees = rotation))
            id
        }
        waitFor("Letter")
        rule.onNodeWithText("Letter").performClick()
        waitFor("Crop")
        rule.onNodeWithText("Crop").performClick()
        waitFor("Adjust Boundaries")
        // The spinner shows until the picture is loaded.
        await { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idles the main looper on every poll, so that work posted there (loading, saving) runs while
     * the test waits.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * single() fails if the document does not hold exactly one page.
     */
    private fun storedPage() = runBlocking { app.repository.getSessionWithPages(sessionId)!!.pages.single() }

    private fun next(): Bitmap {
        rule.onNodeWithText("Next").performClick()
        // The Editor opens once the page is saved.
        await { rule.onAllNodesWithText("Adjust Boundaries").fetchSemanticsNodes().isEmpty() }
        waitFor("Reorder")
        // The saved page's processed image, decoded from the path stored in the repository.
        return BitmapFactory.decodeFile(storedPage().processedImagePath)
    }

    /** Window position of a picture point: the canvas fills the screen below the 64dp bar and fits the picture. */
    private fun onScreen(x: Float, y: Float): Offset {
        val root = rule.onRoot().fetchSemanticsNode().boundsInWindow
        // The bar is 64dp tall with the Back button centred in it, so the button's centre plus
        // 32dp is the bar's bottom edge.
        val top = rule.onNodeWithContentDescription("Back").fetchSemanticsNode().boundsInWindow.center.y + 32 * rule.density.density
        // Fits the picture inside the area below the bar, limited by whichever side runs out
        // first.
        val scale = minOf(root.width / 400f, (root.bottom - top) / 560f)
        // The fitted picture is centred on both axes, so each axis adds half of the spare room
        // before the scaled point.
        return Offset(root.left + (root.width - 400f * scale) / 2 + x * scale, top + (root.bottom - top - 560f * scale) / 2 + y * scale)
    }

    private fun toRoot(p: Offset) = p - rule.onRoot().fetchSemanticsNode().boundsInWindow.topLeft

    /**
     * Waits for idle first so the drawn frame includes the last gesture or click.
     */
    private fun screen(): Bitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * Green above 150 counts as light: the white page and the handles pass, the desk does not.
     */
    private fun Bitmap.isLight(p: Offset) = Color.green(getPixel(p.x.toInt(), p.y.toInt())) > 150

    @Test
    fun loadShowsThePictureWithItsQuad() {
        openCrop()
        rule.onNodeWithText("Adjust Boundaries").assertExists()
        val shot = screen()
        assertTrue(shot.isLight(onScreen(200f, 280f)))   // the page
        assertTrue(!shot.isLight(onScreen(10f, 300f)))   // the desk
        // The point is on the desk, so it is light only because a handle is drawn there.
        assertTrue(shot.isLight(onScreen(32f, 44.8f)))   // a corner handle of the stored quad, on the desk
    }

    @Test
    fun draggingACornerShowsTheLoupeAndKeepsItInsideThePicture() {
        openCrop()
        val corner = onScreen(32f, 44.8f)
        // The loupe appears 154dp below the finger (no room above), 80dp from the left edge.
        val loupe = Offset(80f * rule.density.density, corner.y - 10f + 154f * rule.density.density) + Offset(30f, 30f)
        assertTrue(screen().isLight(loupe))
        rule.onRoot().performTouchInput { down(toRoot(corner)); moveTo(toRoot(corner - Offset(10f, 10f))) }
        assertTrue(!screen().isLight(loupe)) // it magnifies the desk around the corner
        // The finger ends 30 picture units outside the picture, yet the corner is clamped to the
        // picture's edge.
        rule.onRoot().performTouchInput { moveTo(toRoot(onScreen(-30f, -30f))); up() }
        val shot = screen()
        assertTrue(shot.isLight(loupe))
        assertTrue(shot.isLight(onScreen(3f, 3f)))       // the handle now sits on the picture's corner
        // The clamped corner is saved as exactly (0, 0).
        assertEquals(ScanPoint(0f, 0f), next().let { storedPage().cropQuad.topLeft })
    }

    @Test
    fun fullTakesTheWholePictureAndAutoFindsThePage() {
        openCrop()
        rule.onNodeWithText("Full").performClick()
        // After Full, the corner handle sits on the picture's top-left corner.
        assertTrue(screen().isLight(onScreen(3f, 3f)))
        rule.onNodeWithText("Auto").performClick()
        await { rule.onAllNodesWithText("Finding…").fetchSemanticsNodes().isEmpty() }
        // The corners of the white rectangle drawn in openCrop, in the quad's order: top-left,
        // top-right, bottom-right, bottom-left.
        val found = listOf(ScanPoint(60f, 80f), ScanPoint(340f, 80f), ScanPoint(340f, 480f), ScanPoint(60f, 480f))
        next()
        // Each found corner must lie within 12 picture units of the drawn one, which allows for
        // JPEG blur at the edges.
        storedPage().cropQuad.points.zip(found).forEach { (p, e) -> assertTrue("$p near $e", hypot(p.x - e.x, p.y - e.y) < 12f) }
    }

    @Test
    fun afterFullADragMovesOnlyTheDraggedCorner() {
        openCrop()
        // A touch on the picture first, as a user's would, starts the canvas's gesture handling.
        rule.onRoot().performTouchInput { click(toRoot(onScreen(200f, 280f))) }
        rule.onNodeWithText("Full").performClick()
        rule.waitForIdle()
        // Moving in two steps, through the midpoint, carries the top-left corner from the
        // picture's corner onto the page's corner.
        rule.onRoot().performTouchInput { down(toRoot(onScreen(0f, 0f))); moveTo(toRoot(onScreen(30f, 40f))); moveTo(toRoot(onScreen(60f, 80f))); up() }
        next()
        val quad = storedPage().cropQuad
        // With an inset of 0 the default quad is the whole picture; dropping the first point
        // compares the other three corners, which the drag must not move.
        assertEquals(Quadrilateral.defaultFromBounds(400f, 560f, 0f).points.drop(1), quad.points.drop(1))
        assertTrue("${quad.topLeft}", hypot(quad.topLeft.x - 60f, quad.topLeft.y - 80f) < 3f)
    }

    @Test
    fun aRotatedPageStaysRotatedAndAfterRotateAFilterKeepsTheArea() {
        openCrop(rotation = 90)
        rule.onNodeWithContentDescription("Rotate").performClick()
        val cropped = next()
        // Turned by Rotate, then by the page's own 90 degrees; the raw image is stored turned.
        assertEquals(336 to 470, cropped.width to cropped.height)
        // The raw image was 400x560 when written and is now 560x400.
        assertEquals(560 to 400, BitmapFactory.decodeFile(raw.path).let { it.width to it.height })

        // The Editor's filter renders from the raw image through the quad and the rotation.
        rule.onNodeWithText("Filters").performClick()
        rule.onNodeWithText("Grayscale").performClick()
        await { storedPage().filterType == ColorFilterType.GRAYSCALE }
        val filtered = BitmapFactory.decodeFile(storedPage().processedImagePath)
        assertEquals(336 to 470, filtered.width to filtered.height)
        val light = { b: Bitmap, x: Int, y: Int -> Color.green(b.getPixel(x, y)) > 150 }
        // Samples every 8th pixel on both axes: 42 columns times 59 rows, 2478 points, of which
        // fewer than 60 may change between light and dark.
        val differing = (0 until 336 step 8).sumOf { x -> (0 until 470 step 8).count { y -> light(cropped, x, y) != light(filtered, x, y) } }
        assertTrue("$differing points differ", differing < 60)
    }

    @Test
    fun autoOnAPictureWithoutAPageSaysSo() {
        openCrop(page = false)
        rule.onNodeWithText("Auto").performClick()
        // With no page in the picture, Auto reports that it failed instead of moving the corners.
        waitFor("Couldn't find all four edges. Adjust the corners manually.")
    }

    @Test
    fun rotateTurnsThePicture() {
        openCrop()
        rule.onNodeWithContentDescription("Rotate").performClick()
        val page = next()
        // One 90-degree turn swaps the unturned crop's 336x470 into 470x336.
        assertEquals(470 to 336, page.width to page.height)
    }

    @Test
    fun nextSavesTheCroppedPageAndOpensTheEditor() {
        openCrop()
        val page = next()
        assertEquals(336 to 470, page.width to page.height)
        // Pressing Next without touching the quad stores the quad unchanged.
        assertEquals(Quadrilateral.defaultFromBounds(400f, 560f), storedPage().cropQuad)
    }

    @Test
    fun backReturnsToTheEditor() {
        openCrop()
        rule.onNodeWithContentDescription("Back").performClick()
        // Reorder is an Editor control, so seeing it means the Editor is open again.
        waitFor("Reorder")
        rule.onNodeWithText("Adjust Boundaries").assertDoesNotExist()
    }
}
