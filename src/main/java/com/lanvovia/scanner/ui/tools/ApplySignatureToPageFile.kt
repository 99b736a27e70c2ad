package com.lanvovia.scanner.ui.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import com.lanvovia.scanner.data.model.DocumentPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the signature onto the page's processed image, in place: centred at the placement's
 * fractions of the page, as wide as scaleRatio of the page width. False when the page image
 * can't be read or written.
 */
suspend fun applySignatureToPageFile(
    page: DocumentPage,
    signatureBitmap: Bitmap,
    placement: SignaturePlacement,
): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val file = page.processedImageFile
        val pageBitmap = BitmapFactory.decodeFile(file.absolutePath)?.copy(Bitmap.Config.ARGB_8888, true)
            ?: return@runCatching false
        val width = pageBitmap.width * placement.scaleRatio
        val height = width * signatureBitmap.height / signatureBitmap.width
        val left = pageBitmap.width * placement.horizontalPosition - width / 2
        val top = pageBitmap.height * placement.verticalPosition - height / 2
        Canvas(pageBitmap).drawBitmap(signatureBitmap, null, RectF(left, top, left + width, top + height), null)
        file.outputStream().use { pageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }.getOrDefault(false)
}
