// Robolectric shadow of android.graphics.pdf.PdfDocument, which has no native document under
// Robolectric (startPage throws "document is closed!"). Each page gets a Canvas backed by a bitmap of
// the page's size in points; writeTo writes one PDF page per finished page with Apache PDFBox, the
// page's bitmap drawn over the whole page. Registered in src/test/resources/robolectric.properties.
package com.lanvovia.scanner.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        current = page to bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val open = current
        require(open != null && open.first === page) { "invalid page" }
        pages += page.info to open.second
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        PDDocument().use { doc ->
            for ((info, bitmap) in pages) {
                val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                val image = JPEGFactory.createFromByteArray(doc, jpeg.toByteArray())
                val box = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val pdPage = PDPage(box)
                doc.addPage(pdPage)
                PDPageContentStream(doc, pdPage).use { it.drawImage(image, 0f, 0f, box.width, box.height) }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun close() {
        // The real constructor opened a CloseGuard; closing it keeps the leak warning away.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(real, "mCloseGuard"), "close")
        closed = true
        pages.forEach { it.second.recycle() }
        pages.clear()
        current = null
    }
}
