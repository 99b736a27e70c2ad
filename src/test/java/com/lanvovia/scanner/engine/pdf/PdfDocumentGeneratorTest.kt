/*
 * Runs poppler's pdfinfo as an external process, so the tests need it on the PATH. Error output is
 * merged into the text, and a non-zero exit fails check with that text as the message. The test
 * writes three 300×400 blue JPEGs, makes an A4 PDF from them, and checks the page count and page
 * size that pdfinfo reports.
 */
package com.lanvovia.scanner.engine.pdf

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.data.model.Quadrilateral
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Reads a PDF with poppler's pdfinfo; shared by the tools tests. */
fun pdfinfo(file: File): String =
    ProcessBuilder("pdfinfo", file.absolutePath).redirectErrorStream(true).start()
        .let { p -> p.inputStream.bufferedReader().readText().also { check(p.waitFor() == 0) { it } } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfDocumentGeneratorTest {
    @Test
    fun writesOnePdfPagePerPageThatPdfinfoReads() = runBlocking {
        val dir = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
        val pages = (0..2).map { i ->
            val file = File(dir, "page$i.jpg")
            val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            DocumentPage(sessionId = 1, pageIndex = i, rawImagePath = file.path, processedImagePath = file.path,
                cropQuad = Quadrilateral.defaultFromBounds(300f, 400f))
        }
        // getOrThrow rethrows any failure from the generator, so the test stops there instead of
        // reading a missing file.
        val pdf = PdfDocumentGenerator.generatePdf(pages, File(dir, "out.pdf"), PageFormat.A4, null).getOrThrow()
        val info = pdfinfo(pdf)
        assertTrue(info, Regex("Pages:\\s+3").containsMatchIn(info))
        // Expects the A4 size in points as the integers 595 x 841. A size printed as 842, or
        // printed with decimals in that position, would not match.
        assertTrue(info, info.contains("595 x 841"))
    }
}
