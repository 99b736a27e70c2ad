/*
 * Builds a PDF from scanned page images on the IO dispatcher, in pageIndex order, with one PDF
 * page per image. Each page takes its own format, or the target format when its own is auto. The
 * image is fitted and centred on that page, followed by an optional watermark and any recognized
 * text drawn in a transparent paint. A missing, empty or undecodable image fails the whole run.
 */
package com.lanvovia.scanner.engine.pdf

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat

import java.io.File

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfDocumentGenerator {

    suspend fun generatePdf(
        pages: List<DocumentPage>,
        outputFile: File,
        targetFormat: PageFormat,
        watermarkConfig: WatermarkConfig?,
    ): Result<File> = withContext(Dispatchers.IO) {
        if (pages.isEmpty()) {
            return@withContext Result.failure(IllegalArgumentException("Cannot generate PDF from empty page list"))
        }

        val pdfDocument = PdfDocument()
        try {
            // Sorting by pageIndex sets the output order, while the PDF page number comes from the
            // sorted position, so gaps in pageIndex do not reach the document.
            pages.sortedBy { it.pageIndex }.forEachIndexed { index, page ->
                val imageFile = page.processedImageFile
                if (!imageFile.exists() || imageFile.length() <= 0L) {
                    // Returning from inside the loop leaves the try block, so finally still closes
                    // the document, and nothing has been written to the output file yet.
                    return@withContext Result.failure(
                        IllegalStateException("Missing processed image: ${imageFile.absolutePath}"),
                    )
                }

                val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    ?: return@withContext Result.failure(
                        IllegalStateException("Failed to decode: ${imageFile.absolutePath}"),
                    )

                // Determine page dimensions from the page's own format; a page left on an auto
                // format takes the target format
                val format = if (page.pageFormat.isAuto) targetFormat else page.pageFormat
                val pageWidth: Float
                val pageHeight: Float
                // When the chosen format is still auto, or is original, the longer side becomes
                // 842 points: a 3000 by 4000 image gives ratio 0.2105 and a 631.5 by 842 page,
                // which truncates to 631 in the page box.
                if (format.isAuto || format == PageFormat.ORIGINAL) {
                    // Auto: scale the longer image side to 842 points
                    val ratio = 842f / max(bitmap.width, bitmap.height)
                    pageWidth = bitmap.width * ratio
                    pageHeight = bitmap.height * ratio
                } else {
                    pageWidth = format.widthPoints
                    pageHeight = format.heightPoints
                }

                val pageInfo = PdfDocument.PageInfo.Builder(
                    pageWidth.toInt().coerceAtLeast(72),
                    pageHeight.toInt().coerceAtLeast(72),
                    index + 1,
                ).create()
                val pdfPage = pdfDocument.startPage(pageInfo)
                val canvas = pdfPage.canvas
                // The scale is the smaller of the two page-to-image ratios, so the whole image
                // fits, and the leftover space on the other axis is split evenly as margins.
                val scale = minOf(pageWidth / bitmap.width, pageHeight / bitmap.height)
                val drawWidth = bitmap.width * scale
                val drawHeight = bitmap.height * scale
                val left = (pageWidth - drawWidth) / 2f
                val top = (pageHeight - drawHeight) / 2f
                val rect = RectF(left, top, left + drawWidth, top + drawHeight)
                canvas.drawBitmap(
                    bitmap,
                    Rect(0, 0, bitmap.width, bitmap.height),
                    rect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )

                // Apply watermark
                if (watermarkConfig != null) {
                    PdfWatermarkEngine.drawWatermarkOnCanvas(
                        canvas = canvas,
                        width = pageWidth,
                        height = pageHeight,
                        config = watermarkConfig,
                    )
                }

                // Draw recognized text as an invisible layer
                val recognizedText = page.recognizedText
                if (!recognizedText.isNullOrBlank()) {
                    val textPaint = Paint().apply {
                        // Alpha zero keeps the text out of view; it is drawn as a single line
                        // starting at the image's left edge, 14 points below its top.
                        color = 0x00000000 // fully transparent
                        textSize = 10f
                    }
                    canvas.drawText(recognizedText, left, top + 14f, textPaint)
                }

                pdfDocument.finishPage(pdfPage)
                // Each bitmap is recycled after its page is finished, before the next image is
                // decoded.
                bitmap.recycle()
            }

            outputFile.parentFile?.mkdirs()
            outputFile.outputStream().use { output -> pdfDocument.writeTo(output) }

            // A write that leaves no bytes counts as a failure, and the empty file is removed.
            if (!outputFile.exists() || outputFile.length() <= 0L) {
                if (outputFile.exists()) outputFile.delete()
                Result.failure(IllegalStateException("Generated PDF file is empty"))
            } else {
                Result.success(outputFile)
            }
        } catch (error: Exception) {
            // On error, only a zero-length output is deleted, so a file at this path that already
            // holds content stays in place.
            if (outputFile.exists() && outputFile.length() == 0L) {
                outputFile.delete()
            }
            Result.failure(error)
        } finally {
            pdfDocument.close()
        }
    }
}
