/*
 * Runs a drawn page through DocumentDetector.analyzeYuvFrame one frame at a time, with one
 * BatchPageGate kept across calls so that what the gate records carries over from one burst of
 * frames to the next. A capture is recorded on the gate between bursts.
 */
package com.lanvovia.scanner.ui.camera

import android.graphics.Bitmap
import com.lanvovia.scanner.engine.vision.BatchPageGate
import com.lanvovia.scanner.engine.vision.CaptureReadiness
import com.lanvovia.scanner.engine.vision.DocumentDetector
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Fast batch's rule, through DocumentDetector.analyzeYuvFrame: a page once added is not added again, a new page is. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchPageGateTest {
    private val detector = DocumentDetector()
    private val gate = BatchPageGate()
    private var now = 0L

    /**
     * The clock `now` is a field, so time keeps running across calls: twelve frames at 100 ms
     * steps cover 1200 ms, longer than the 500 ms capture delay.
     */
    private fun frames(picture: Bitmap, count: Int): List<DocumentDetector.DetectionResult> {
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        // Each luma byte is bits 8 to 15 of an ARGB pixel, which is its green channel.
        val luma = ByteBuffer.wrap(ByteArray(pixels.size) { i -> ((pixels[i] shr 8) and 0xFF).toByte() })
        return List(count) {
            now += 100
            detector.analyzeYuvFrame(luma, picture.width, picture.height, picture.width, 1, 0, currentTimeMs = now, batchGate = gate, captureDelayMs = 500)
        }
    }

    @Test
    fun theSamePageIsHeldBackUntilANewPageLiesThere() {
        assertTrue(frames(Pictures.pageOnTable(), 12).any { it.shouldTriggerCapture })
        // Marks the page in view as added. The `!!` fails the test if the first burst left the
        // gate with no observation.
        gate.recordCapture(gate.currentObservation()!!)

        val samePage = frames(Pictures.pageOnTable(), 12)
        assertTrue(samePage.none { it.shouldTriggerCapture })
        assertEquals(CaptureReadiness.SAME_PAGE, samePage.last().readiness)
        // The photo variant adds a dark block to the page, so the content differs from the
        // recorded page and capture may trigger again.
        assertTrue(frames(Pictures.pageOnTable(photo = true), 12).any { it.shouldTriggerCapture })
    }
}
