package com.lanvovia.scanner.ui.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/** Test pictures drawn in code: a page on a table, and codes made with ZXing's encoder. */
object Pictures {
    /** A white page, slightly turned, on a brown table; [photo] adds a dark block to change its content. */
    fun pageOnTable(photo: Boolean = false): Bitmap {
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(110, 72, 40))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawPath(Path().apply {
            moveTo(110f, 120f); lineTo(500f, 100f); lineTo(520f, 700f); lineTo(90f, 690f); close()
        }, paint)
        paint.color = Color.rgb(40, 40, 40)
        for (line in 0 until 14) canvas.drawRect(150f, 180f + line * 32, 440f - (line % 3) * 40, 192f + line * 32, paint)
        if (photo) canvas.drawRect(160f, 300f, 440f, 560f, paint)
        return bitmap
    }

    /** [format] of [text] on a white label in the middle of a grey picture. */
    fun code(text: String, format: BarcodeFormat, width: Int, height: Int): Bitmap {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val left = (640 - matrix.width) / 2
        val top = (480 - matrix.height) / 2
        Canvas(bitmap).apply {
            drawColor(Color.GRAY)
            drawRect(left - 30f, top - 30f, left + matrix.width + 30f, top + matrix.height + 30f, Paint().apply { color = Color.WHITE })
        }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) bitmap.setPixel(left + x, top + y, Color.BLACK)
        }
        return bitmap
    }
}
