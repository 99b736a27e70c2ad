/*
 * Drives the whole app under Robolectric from MainActivity's first screen into the camera, and
 * checks what reaches the repository and the screen. Each test chooses the frame the camera shows
 * by writing a picture with sees(). The tests rely on the camera provider reading that picture's
 * path from a system property, which closeCamera clears after every test. waitUntil lets the main
 * looper run while it polls, because binding, analysis and capture results are handed back to it.
 * Results are read back from app.repository through documents().
 */
package com.lanvovia.scanner.ui.camera

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.camera.core.FocusMeteringAction
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanSession
import com.google.zxing.BarcodeFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<ScannerApplication>()

    /**
     * Runs after the rule has launched the activity, so a test that needs a different permission
     * state (see the permission test) overrides it itself.
     */
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The database instance outlives a test here; each test starts with an empty library.
        runBlocking(Dispatchers.IO) { DocumentDatabase.getDatabase(app).clearAllTables() }
        // So does the shared view model factory, holding the first test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The picture file stays in cacheDir; clearing only the property keeps a later test from
     * seeing this test's frame.
     */
    @After fun closeCamera() {
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY)
    }

    private fun sees(picture: Bitmap) {
        val file = File.createTempFile("camera", ".png", app.cacheDir)
        // PNG is lossless, so the detector gets exactly the drawn pixels; the quality argument of
        // 100 has no effect on PNG.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.path)
    }

    /** Lets the main looper run (camera binding, capture callbacks) while waiting. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    /**
     * substring = true also matches the status when it is part of a longer label.
     */
    private fun waitForText(text: String) = waitUntil {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * first() takes the flow's current list, blocking the test thread until the repository emits.
     */
    private fun documents(): List<ScanSession> = runBlocking { app.repository.allSessions.first() }

    @Test
    fun theShutterCapturesTheChosenModeIntoANewDocumentAndOpensCrop() {
        // With auto-capture off, the only way a page gets captured is the shutter press.
        app.autoCapturePreference.setEnabled(false)
        sees(Pictures.pageOnTable())
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("Whiteboard").performClick()
        rule.onNodeWithText("MANUAL").assertExists()
        // The shutter is pressed only after detection is reported, so the capture has a quad to
        // crop with.
        waitForText("Document detected")
        rule.onNodeWithContentDescription("Capture photo").performClick()
        waitUntil { documents().any { it.pages.isNotEmpty() } }

        val document = documents().single()
        // The chosen mode is stored on the new document, and the first page gets the matching
        // filter.
        assertEquals(CaptureMode.WHITEBOARD, document.captureMode)
        assertEquals(ColorFilterType.WHITEBOARD, document.pages.single().filterType)
        assertTrue(File(document.pages.single().processedImagePath).length() > 0)
        // "Next" appears on the Crop screen that opens after capture.
        waitForText("Next")
    }

    @Test
    fun theStartAsksForTheCameraAndOnceAllowedTheShutterCaptures() {
        // The rule already launched the activity with the permission granted in setUp. Denying it
        // now leaves the permission request the activity made at start for the test to answer.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        app.autoCapturePreference.setEnabled(false)
        sees(Pictures.pageOnTable())
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The system dialog's "Allow".
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result is delivered on the UI thread, as the platform would deliver it after the
        // dialog.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.onNodeWithText("Scan").performClick()
        waitForText("Document detected")
        rule.onNodeWithContentDescription("Capture photo").performClick()
        waitUntil { documents().any { it.pages.isNotEmpty() } }
    }

    @Test
    fun withAutoCaptureOnAHeldPageIsCapturedByItself() {
        app.autoCapturePreference.setEnabled(true)
        // 500 ms is how long the page must be held before auto-capture fires.
        app.autoCapturePreference.setDelayMs(500)
        sees(Pictures.pageOnTable())
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("AUTO").assertExists()
        waitUntil { documents().any { it.pages.isNotEmpty() } }
        // Checked as soon as the first page exists: the document holds one page at that moment.
        assertEquals(1, documents().single().pages.size)
        waitForText("Next")
    }

    @Test
    fun fastBatchAsksAFreeUserToUpgrade() {
        rule.onNodeWithText("Scan").performClick()
        // The batch chip carries the Pro mark. For a free user, tapping it shows the upgrade
        // message instead of switching batch on.
        rule.onNodeWithText("\u26a1 BATCH \u00b7 PRO").performClick()
        waitForText("Continuous batch scanning is a Pro feature")
        assertTrue(rule.onAllNodesWithText("\u26a1 BATCH ON").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun codesAreReadAndALinkCanBeCopied() {
        // A plain-text Code 128 label: the result names the format and content type, and no Open
        // Link action appears because the text is not a URL.
        sees(Pictures.code("SCAN-0042", BarcodeFormat.CODE_128, 400, 120))
        rule.onNodeWithText("Scan").performClick()
        // performScrollTo first, because the QR Code mode chip can lie outside the visible part of
        // the mode row.
        rule.onNodeWithText("QR Code").performScrollTo().performClick()
        waitForText("Code 128 \u00b7 Text Content")
        assertTrue(rule.onAllNodesWithText("Open Link").fetchSemanticsNodes().isEmpty())

        sees(Pictures.code("https://example.com/scan", BarcodeFormat.QR_CODE, 240, 240))
        // A frame that was being read when the first code showed reports it once more, and must do so
        // before Scan Next, or it shows that code again.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText("Scan Next").performClick()
        waitForText("QR Code \u00b7 Website URL")
        rule.onNodeWithText("Open Link").assertExists()
        // Copy puts the decoded text, unchanged, on the system clipboard.
        rule.onNodeWithText("Copy").performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("https://example.com/scan", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun theShutterInCodeModeShowsNothingWhereNoCodeIsInView() {
        // A page picture holds no code, so a shutter press in code mode must not produce a result
        // sheet.
        sees(Pictures.pageOnTable())
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("QR Code").performScrollTo().performClick()
        // The sleep lets analysis frames run, so the check is not passed merely because nothing
        // was analysed yet.
        Thread.sleep(1000)
        rule.onNodeWithContentDescription("Scan Code").performClick()
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Scanned Code Result").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun torchAndTapToFocusReachTheCamera() {
        // A reference to the camera bound before this test, so the wait below (!==) only ends once
        // the app has bound a new one.
        val before = ProcessCameraProvider.lastBoundCamera
        rule.onNodeWithText("Scan").performClick()
        waitUntil { ProcessCameraProvider.lastBoundCamera !== before }
        val control = ProcessCameraProvider.lastBoundCamera!!.cameraControl
        rule.onNodeWithContentDescription("Torch").performClick()
        waitUntil { control.isTorchOn }
        // A tap in the preview's centre must reach the camera as exactly one focus action,
        // metering both autofocus and autoexposure.
        rule.onRoot().performTouchInput { click(center) }
        waitUntil { control.focusActions.isNotEmpty() }
        assertEquals(FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE, control.focusActions.single().flags)
    }

    @Test
    fun aGalleryImageIsImportedUprightIntoTheEditor() {
        val file = File(app.cacheDir, "turned.jpg")
        // The drawing is 600x800, portrait.
        file.outputStream().use { Pictures.pageOnTable().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 means the stored pixels must be turned 90 degrees clockwise to be
        // shown upright.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithContentDescription("Import from gallery").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the gallery picker the button started with the file's Uri, as a picker app
        // would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { documents().any { it.pages.isNotEmpty() } }

        val raw = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(documents().single().pages.single().rawImagePath, raw)
        // 800x600 shows that the EXIF turn was applied when the image was imported, so the raw
        // page is stored upright.
        assertEquals(800 to 600, raw.outWidth to raw.outHeight)
        waitForText("Add Page")
    }

    @Test
    fun addPageCapturesIntoTheOpenDocument() {
        app.autoCapturePreference.setEnabled(false)
        val file = File(app.filesDir, "first.jpg")
        file.outputStream().use { Pictures.pageOnTable().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Creates a one-page document directly through the repository, with the quad covering the
        // whole 600x800 picture.
        runBlocking {
            val id = app.repository.createSession("Invoice", CaptureMode.DOCUMENT)
            app.repository.addPage(id, DocumentPage(sessionId = id, pageIndex = 0, rawImagePath = file.path,
                processedImagePath = file.path, cropQuad = Quadrilateral.defaultFromBounds(600f, 800f)))
        }
        // The photo variant differs from the stored page, so the camera shows a page that has not
        // been captured before.
        sees(Pictures.pageOnTable(photo = true))
        rule.onNodeWithText("Files").performClick()
        waitForText("Invoice")
        rule.onNodeWithText("Invoice").performClick()
        waitForText("Add Page")
        rule.onNodeWithText("Add Page").performClick()
        waitForText("Document detected")
        rule.onNodeWithContentDescription("Capture photo").performClick()
        waitUntil { documents().single().pages.size == 2 }
        // The new page goes into the same document at the next index, rather than into a new
        // document.
        assertEquals(listOf(0, 1), documents().single().pages.map { it.pageIndex })
    }

    @Test
    fun exitReturnsToTheLibrary() {
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithContentDescription("Exit to library").performClick()
        rule.waitForIdle()
        // The shutter's node is gone, so the camera screen has left the composition.
        assertTrue(rule.onAllNodesWithContentDescription("Capture photo").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Scan").assertExists()
    }
}
