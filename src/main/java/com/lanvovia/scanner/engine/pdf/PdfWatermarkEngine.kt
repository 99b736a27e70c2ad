package com.lanvovia.scanner.engine.pdf

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat
import java.io.File
import java.io.FileOutputStream
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfWatermarkEngine {

    /**
     * Draws a document watermark directly onto a Canvas.
     * Supports both a single centred text and a staggered repeating grid.
     */
    fun drawWatermarkOnCanvas(canvas: Canvas, width: Float, height: Float, config: WatermarkConfig) {
        if (config.text.isBlank()) return

        // Opacity is clamped to 0.05–0.85 before scaling to an alpha byte, e.g. the default 0.22
        // gives 56 and 1.0 gives 216.
        val alpha = (config.opacity.coerceIn(0.05f, 0.85f) * 255).toInt()
        val red = Color.red(config.baseColor)
        val green = Color.green(config.baseColor)
        val blue = Color.blue(config.baseColor)
        
        // Scale font size relative to the page diagonal (reference diagonal of 1000 points)
        val dynamicFontSize = (config.fontSizeSp * (hypot(width, height) / 1000f)).coerceAtLeast(24f)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(alpha, red, green, blue)
            textSize = dynamicFontSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.12f
        }

        // Saved state is restored at the end so the rotation never leaks into the caller's later
        // drawing.
        canvas.save()
        // Center rotation axis
        val centerX = width / 2f
        val centerY = height / 2f
        canvas.rotate(config.rotationDegrees, centerX, centerY)

        if (config.repeatPattern) {
            // Repeating grid covering the whole rotated page
            val stepY = dynamicFontSize * 3.8f
            // Column spacing grows with text length, with a floor of 6 font sizes; "CONFIDENTIAL"
            // (12 chars) gives 9 × font size.
            val stepX = dynamicFontSize * (config.text.length * 0.75f).coerceAtLeast(6f)

            // Using the full diagonal as the half-extent keeps every page corner inside the grid
            // at any rotation angle.
            val diagRadius = hypot(width, height)
            val startY = centerY - diagRadius
            val endY = centerY + diagRadius
            val startX = centerX - diagRadius
            val endX = centerX + diagRadius

            var row = 0
            var y = startY
            while (y <= endY) {
                // Shift odd rows by half a column
                val offset = if (row % 2 == 1) stepX / 2f else 0f
                var x = startX + offset
                while (x <= endX) {
                    canvas.drawText(config.text.uppercase(), x, y, paint)
                    x += stepX
                }
                y += stepY
                row++
            }
        } else {
            // Single text vertically centred on the page
            val textY = centerY - ((paint.descent() + paint.ascent()) / 2f)
            // Shifting the baseline by half of ascent plus descent centres the glyph box on
            // centerY.
            canvas.drawText(config.text.uppercase(), centerX, textY, paint)
        }

        canvas.restore()
    }

    /**
     * Returns a mutable copy of the bitmap with the watermark drawn on it.
     */
    fun applyWatermarkToBitmap(source: Bitmap, config: WatermarkConfig): Bitmap {
        // Canvas needs a mutable bitmap; the source is left unchanged.
        val outputBitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(outputBitmap)
        drawWatermarkOnCanvas(canvas, outputBitmap.width.toFloat(), outputBitmap.height.toFloat(), config)
        return outputBitmap
    }

    /**
     * Draws the watermark onto each page's processed image file in place (re-encoded as JPEG),
     * then regenerates the PDF from those pages.
     */
    suspend fun applyWatermarkToSessionPages(
        pages: List<DocumentPage>,
        config: WatermarkConfig,
        outputPdfFile: File
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            // 1. Watermark each physical processed page image file
            for (page in pages) {
                val processedFile = File(page.processedImagePath)
                // Missing or undecodable page files are skipped and go into the PDF without a
                // watermark.
                if (!processedFile.exists()) continue

                val originalBitmap = BitmapFactory.decodeFile(processedFile.absolutePath) ?: continue
                val watermarkedBitmap = applyWatermarkToBitmap(originalBitmap, config)

                // Compress results back to the original processed file
                FileOutputStream(processedFile).use { fos ->
                    watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos)
                }

                if (watermarkedBitmap != originalBitmap) {
                    watermarkedBitmap.recycle()
                }
                originalBitmap.recycle()
            }

            // 2. Regenerate standard PDF output using PdfDocumentGenerator with the stamped page files
            val fallbackFormat = pages.firstOrNull()?.pageFormat ?: PageFormat.ORIGINAL
            PdfDocumentGenerator.generatePdf(
                pages = pages,
                outputFile = outputPdfFile,
                targetFormat = fallbackFormat,
                watermarkConfig = null
            )
        } catch (e: Exception) {
            // Page files rewritten before the exception stay watermarked.
            Result.failure(e)
        }
    }
}
