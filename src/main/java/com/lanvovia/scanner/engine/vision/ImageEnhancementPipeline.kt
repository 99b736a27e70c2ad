package com.lanvovia.scanner.engine.vision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.lanvovia.scanner.data.model.ColorFilterType
import kotlin.math.max
import kotlin.math.min

/** On-device, cloud-free enhancement pipeline. */
object ImageEnhancementPipeline {

    /**
     * ORIGINAL returns the same instance rather than a copy, so callers must not recycle the
     * source while still holding the result.
     */
    fun applyFilter(source: Bitmap, filter: ColorFilterType): Bitmap = when (filter) {
        ColorFilterType.ORIGINAL -> source
        ColorFilterType.MAGIC_COLOR -> applyMagicColor(source)
        ColorFilterType.GRAYSCALE -> applyGrayscale(source)
        ColorFilterType.CLEAN_DOCUMENT -> SauvolaBinarizer.binarize(source)
        ColorFilterType.WHITEBOARD -> applyWhiteboard(source)
    }

    /**
     * Magic Color: luma-driven auto-levels. Bright pixels are pushed toward pure white, dark pixels
     * toward black, and midtones are stretched linearly per channel.
     */
    fun applyMagicColor(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val n = w * h
        val src = IntArray(n)
        source.getPixels(src, 0, w, 0, 0, w, h)

        // Per-pixel luma and its overall range.
        val luma = IntArray(n)
        var luminMin = 255
        var luminMax = 0
        for (i in 0 until n) {
            val p = src[i]
            // Integer luma with 299/587/114 weights summing to 1000, so y always stays in 0..255
            // and needs no clamp.
            val y = (((p ushr 16) and 0xFF) * 299 + ((p ushr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            luma[i] = y
            if (y < luminMin) luminMin = y
            if (y > luminMax) luminMax = y
        }

        // White and black thresholds derived from the luma range.
        val whiteCutoff = max(200, (luminMax * 0.9f).toInt())
        // The black cutoff is at most 50 and the white cutoff at least 200. Example: luma 20..240
        // gives blackCutoff 30 and whiteCutoff 216.
        val blackCutoff = min(50, (luminMin * 1.5f).toInt())
        val out = IntArray(n)
        for (i in 0 until n) {
            val p = src[i]
            val a = (p ushr 24) and 0xFF
            val r0 = (p ushr 16) and 0xFF
            val g0 = (p ushr 8) and 0xFF
            val b0 = p and 0xFF
            val y = luma[i]
            val r: Int
            val g: Int
            val b: Int
            if (y >= whiteCutoff) {
                // Drive toward pure white in proportion to how far luma lies above the threshold.
                val t = ((y - whiteCutoff).toFloat() / (255 - whiteCutoff).coerceAtLeast(1))
                r = (r0 + ((255 - r0) * t)).toInt().coerceAtMost(255)
                g = (g0 + ((255 - g0) * t)).toInt().coerceAtMost(255)
                b = (b0 + ((255 - b0) * t)).toInt().coerceAtMost(255)
            } else if (y <= blackCutoff) {
                // Scales dark pixels toward black in proportion to luma. blackCutoff is 0 when the
                // darkest pixel is black, so the divisor is held at 1.
                val t = (y.toFloat() / blackCutoff.coerceAtLeast(1))
                r = (r0 * t).toInt().coerceIn(0, 255)
                g = (g0 * t).toInt().coerceIn(0, 255)
                b = (b0 * t).toInt().coerceIn(0, 255)
            } else {
                // Midtones: stretch range [blackCutoff..whiteCutoff] → [0..255], per-channel linearly.
                val range = (whiteCutoff - blackCutoff).coerceAtLeast(1)
                // Example: blackCutoff 30, whiteCutoff 216 gives range 186 and scale ≈1.371, so a
                // channel of 100 maps to 95.
                val scale = 255f / range
                r = ((r0 - blackCutoff) * scale).toInt().coerceIn(0, 255)
                g = ((g0 - blackCutoff) * scale).toInt().coerceIn(0, 255)
                b = ((b0 - blackCutoff) * scale).toInt().coerceIn(0, 255)
            }
            // Alpha is carried through unchanged in every branch.
            out[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }

        // Always returns a new ARGB_8888 bitmap; the source is never written.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(out, 0, w, 0, 0, w, h) }
    }

    /** Grayscale — luma from the colour source. */
    fun applyGrayscale(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val src = IntArray(w * h)
        source.getPixels(src, 0, w, 0, 0, w, h)
        val out = IntArray(w * h) { i ->
            val p = src[i]
            val a = (p ushr 24) and 0xFF
            val r = (p ushr 16) and 0xFF
            val g = (p ushr 8) and 0xFF
            val b = p and 0xFF
            val y = ((r * 299 + g * 587 + b * 114) / 1000).coerceIn(0, 255)
            (a shl 24) or (y shl 16) or (y shl 8) or y
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(out, 0, w, 0, 0, w, h) }
    }

    /** Whiteboard — neutral background, stroke contrast boost. */
    fun applyWhiteboard(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val src = IntArray(w * h)
        source.getPixels(src, 0, w, 0, 0, w, h)
        val out = IntArray(w * h) { i ->
            val p = src[i]
            val a = (p ushr 24) and 0xFF
            val r = (p ushr 16) and 0xFF
            val g = (p ushr 8) and 0xFF
            val b = p and 0xFF
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            // A pixel counts as background when its channels spread by less than 28 and all exceed
            // 140. Such pixels become opaque white and lose their alpha.
            if (mx - mn < 28 && mn > 140) {
                0xFFFFFFFF.toInt()
            } else {
                // A gain of 1.35 clips any channel of 189 or more to 255.
                val rr = (r * 1.35f).toInt().coerceIn(0, 255)
                val gg = (g * 1.35f).toInt().coerceIn(0, 255)
                val bb = (b * 1.35f).toInt().coerceIn(0, 255)
                (a shl 24) or (rr shl 16) or (gg shl 8) or bb
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(out, 0, w, 0, 0, w, h) }
    }

    /** Apply a background-colour stroke patch. */
    fun applyCleanupStroke(target: Bitmap, path: Path, strokeWidth: Float, patchColor: Int): Bitmap {
        // A mutable target is drawn on in place and returned as the same instance. Otherwise an
        // ARGB_8888 copy is painted and the target is left as it was.
        val mutable = if (target.isMutable) target else target.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutable)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = patchColor
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        canvas.drawPath(path, paint)
        return mutable
    }

    /** Sample the paper colour for a neutral square patch. */
    fun sampleBackgroundColor(bitmap: Bitmap, centerX: Int, centerY: Int, radius: Int = 12): Int {
        // Long sums keep large radii from overflowing.
        var rs = 0L
        var gs = 0L
        var bs = 0L
        var count = 0
        // The box is clipped to the bitmap. A center lying wholly outside gives an empty range.
        val x0 = max(0, centerX - radius)
        val x1 = min(bitmap.width - 1, centerX + radius)
        val y0 = max(0, centerY - radius)
        val y1 = min(bitmap.height - 1, centerY + radius)
        for (y in y0..y1) {
            for (x in x0..x1) {
                val p = bitmap.getPixel(x, y)
                rs += (p shr 16) and 0xFF
                gs += (p shr 8) and 0xFF
                bs += p and 0xFF
                count++
            }
        }
        // An empty box falls back to white rather than dividing by zero.
        if (count == 0) return Color.WHITE
        // The averaged colour is fully opaque; sampled alpha is ignored.
        return Color.rgb((rs / count).toInt(), (gs / count).toInt(), (bs / count).toInt())
    }
}
