/*
 * Loads a session's saved thumbnail as a bitmap, or null if no path is recorded or the file is
 * gone.
 */
package com.lanvovia.scanner.ui.dashboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvovia.scanner.data.model.ScanSession
import java.io.File

fun loadThumbnailBitmap(session: ScanSession): Bitmap? {
    val path = session.thumbnailPath ?: return null
    if (!File(path).exists()) return null

    // Decode at half resolution to keep thumbnail memory low
    val options =
        BitmapFactory.Options().apply {
            // Each dimension halves, so a 400x300 image decodes to 200x150.
            inSampleSize = 2
        }
    return BitmapFactory.decodeFile(path, options)
}
