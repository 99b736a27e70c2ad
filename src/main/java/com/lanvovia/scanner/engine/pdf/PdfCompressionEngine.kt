/*
 * Rebuilds a set of scanned page images as a smaller PDF on the IO dispatcher. Each image is
 * decoded and, if the preset asks for it, downscaled. It then goes through a JPEG encode and
 * decode so that the preset quality is baked into its pixels. Finally it is fitted and centred on
 * a PDF page, with an optional watermark. Pages whose image file is missing or cannot be decoded
 * are skipped rather than failing the run. The result pairs the written file with the summed size
 * of the source images, so a caller can compare the two.
 */
package com.lanvovia.scanner.engine.pdf

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import com.lanvovia.scanner.data.model.CompressionPreset
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.PageFormat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfCompressionEngine {

    /**
     * Recompress a set of pages into a PDF using the provided compression preset.
     *
     * Algorithm:
     * 1. Downscale each page image by the preset scale factor
     * 2. Re-encode as JPEG at the preset quality level
     * 3. Write recompressed page images into a PdfDocument
     */
    suspend fun compressToPdf(
        pages: List<DocumentPage>,
        outputFile: File,
        preset: CompressionPreset,
        watermarkConfig: WatermarkConfig?,
    ): Result<CompressionResult> = withContext(Dispatchers.IO) {
        // An empty list fails before any PdfDocument is created, so there is nothing to close on
        // this path.
        if (pages.isEmpty()) {
            return@withContext Result.failure(IllegalArgumentException("Cannot compress empty page list"))
        }

        val pdfDocument = PdfDocument()
        try {
            // Measured before the loop from the files on disk; a missing file counts as zero
            // bytes, so the figure covers only images that exist.
            val originalSize = pages.sumOf { page ->
                val f = File(page.processedImagePath)
                if (f.exists()) f.length() else 0L
            }

            pages.forEachIndexed { index, page ->
                val imageFile = File(page.processedImagePath)
                // Skipped pages still use up their index, so the page number given to the page
                // builder follows list position, not the count of pages written.
                if (!imageFile.exists()) return@forEachIndexed

                val sourceBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    ?: return@forEachIndexed

                // Downscale + recompress with JPEG
                val scaledWidth = (sourceBitmap.width * preset.scaleFactor).roundToInt().coerceAtLeast(200)
                // Both sides are rounded and held at no less than 200 pixels: with scaleFactor
                // 0.5, a 300 by 1000 image becomes 200 by 500 rather than 150 by 500.
                val scaledHeight = (sourceBitmap.height * preset.scaleFactor).roundToInt().coerceAtLeast(200)

                // A factor of 0.99 or more keeps the source bitmap itself, so the computed sizes
                // go unused and no scaled copy is made.
                val downscaled = if (preset.scaleFactor < 0.99f) {
                    Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true)
                } else {
                    sourceBitmap
                }

                // JPEG round-trip to force compression
                val stream = ByteArrayOutputStream()
                downscaled.compress(Bitmap.CompressFormat.JPEG, preset.jpegQuality, stream)
                val jpegBytes = stream.toByteArray()
                // Decoding the JPEG bytes back gives a bitmap that carries the compression loss;
                // if decoding returns null, the uncompressed downscaled bitmap is drawn instead.
                val recompressed = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
                    ?: downscaled

                val pageFormat = page.pageFormat
                val pageWidth: Int
                val pageHeight: Int

                // For auto or original formats, the longer side is set to 842 points and the other
                // follows the aspect ratio: a 1000 by 2000 image gives ratio 0.5, so the page is
                // 421 by 842.
                if (pageFormat.isAuto || pageFormat == PageFormat.ORIGINAL) {
                    val aspectRatio = recompressed.width.toFloat() / maxOf(1, recompressed.height)
                    if (aspectRatio >= 1f) {
                        pageWidth = 842
                        pageHeight = (842 / aspectRatio).roundToInt()
                    } else {
                        pageWidth = (842 * aspectRatio).roundToInt()
                        pageHeight = 842
                    }
                } else {
                    pageWidth = pageFormat.widthPoints.roundToInt()
                    pageHeight = pageFormat.heightPoints.roundToInt()
                }

                // The page box is given at least 72 points on each side, and page numbers are
                // one-based.
                val info = PdfDocument.PageInfo.Builder(
                    maxOf(72, pageWidth),
                    maxOf(72, pageHeight),
                    index + 1,
                ).create()

                val pdfPage = pdfDocument.startPage(info)
                val canvas = pdfPage.canvas
                canvas.drawColor(Color.WHITE)

                val pageWidthF = pageWidth.toFloat()
                val pageHeightF = pageHeight.toFloat()

                // Fits the image inside the page without distortion and centres it: a 1000 by 1000
                // image on a 595 by 842 page scales by 0.595 to 595 by 595, with a top offset of
                // 123.5.
                val scale = minOf(pageWidthF / recompressed.width, pageHeightF / recompressed.height)
                val drawWidth = recompressed.width * scale
                val drawHeight = recompressed.height * scale
                val left = (pageWidthF - drawWidth) / 2f
                val top = (pageHeightF - drawHeight) / 2f

                canvas.drawBitmap(
                    recompressed,
                    Rect(0, 0, recompressed.width, recompressed.height),
                    RectF(left, top, left + drawWidth, top + drawHeight),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )

                if (watermarkConfig != null) {
                    PdfWatermarkEngine.drawWatermarkOnCanvas(
                        canvas = canvas,
                        width = pageWidthF,
                        height = pageHeightF,
                        config = watermarkConfig,
                    )
                }

                pdfDocument.finishPage(pdfPage)
                // Bitmaps are recycled only after finishPage, and only where they are distinct
                // objects, since recompressed may be downscaled and downscaled may be the source;
                // this way none is recycled while the page may still use it, and none is recycled
                // twice.
                if (recompressed !== downscaled && recompressed !== sourceBitmap) recompressed.recycle()
                if (downscaled !== sourceBitmap) downscaled.recycle()
                sourceBitmap.recycle()
            }

            outputFile.parentFile?.mkdirs()
            // The document is written only after every page is finished, and the compressed size
            // reported below is the length of this file.
            FileOutputStream(outputFile).use { output -> pdfDocument.writeTo(output) }

            val compressedSize = outputFile.length()

            // The original size is that of the pages' images.
            Result.success(
                CompressionResult(
                    outputFile = outputFile,
                    originalSizeBytes = originalSize,
                    compressedSizeBytes = compressedSize,
                    preset = preset,
                ),
            )
        } catch (error: Exception) {
            // Any exception from decoding, drawing or writing becomes a failed Result instead of
            // propagating, and finally closes the document on both paths.
            Result.failure(error)
        } finally {
            pdfDocument.close()
        }
    }
}
