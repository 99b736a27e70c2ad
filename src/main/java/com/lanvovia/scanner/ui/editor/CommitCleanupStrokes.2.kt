package com.lanvovia.scanner.ui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.compose.ui.geometry.Offset

import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.model.ScanSession

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Burns the strokes into the processed image file, overwriting it, then reloads the session.
 */
internal suspend fun EditorViewModel.commitCleanupStrokes(
    currentPage: DocumentPage,
    paths: List<List<Offset>>,
    session: ScanSession,
    scale: Float,
    offsetX: Float,
    offsetY: Float
) {
    val imageFile = File(currentPage.processedImagePath)
    // An unreadable file returns early and nothing is saved.
    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath) ?: return
    // Canvas needs a mutable bitmap to draw on.
    val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(mutableBitmap)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = _uiState.value.cleanupBrushColor
        style = Paint.Style.STROKE
        // Dividing by scale keeps the on-screen width: radius 4 at scale 2 gives 5 image pixels.
        strokeWidth = (_uiState.value.cleanupBrushRadiusDp * 2.5f) / scale
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // Paths with a single point draw nothing.
    paths.forEach { path ->
        if (path.size > 1) {
            val p = Path()
            // Screen to image: subtract the pan, then divide by zoom; x 110, offsetX 10, scale 2
            // gives 50.
            p.moveTo((path[0].x - offsetX) / scale, (path[0].y - offsetY) / scale)
            for (i in 1 until path.size) {
                val point = path[i]
                p.lineTo((point.x - offsetX) / scale, (point.y - offsetY) / scale)
            }
            canvas.drawPath(p, paint)
        }
    }

    // Overwrite the processed image with the edited bitmap.
    FileOutputStream(imageFile).use { out ->
        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }

    val updatedPage = currentPage.copy(updatedAt = System.currentTimeMillis())
    repository.updatePage(updatedPage)
    val updatedSession = repository.getSessionWithPages(session.id)
    // UI state is written on Main.
    withContext(Dispatchers.Main) {
        commitCleanupStrokesUpdate(updatedSession)
    }
}
