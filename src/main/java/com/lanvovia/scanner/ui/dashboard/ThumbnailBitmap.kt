package com.lanvovia.scanner.ui.dashboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvovia.scanner.data.model.ScanSession
import java.io.File

/** Decodes the session's thumbnail at half resolution, or null when there is no thumbnail file. */
internal fun thumbnailBitmap(session: ScanSession): Bitmap? {
    val path = session.thumbnailPath
    // A null path or a missing file returns null without trying to decode.
    return if (path != null && File(path).exists()) {
        // inSampleSize = 2 halves each dimension, so a 2000×1500 image decodes to 1000×750, a
        // quarter of the pixels.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 2 })
    } else {
        null
    }
}
