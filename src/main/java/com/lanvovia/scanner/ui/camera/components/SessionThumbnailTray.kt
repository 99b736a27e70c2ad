/*
 * Shows a 64 dp tappable tile with the latest captured page and a badge holding the page count,
 * and draws nothing while the count is zero or below. The image is decoded off the main thread in
 * two passes. The first pass reads only the bounds. The second decodes at a power-of-two sample
 * size that brings the longer side to 256 pixels or less. Until a bitmap arrives, the tile shows
 * only its background and the badge.
 */
package com.lanvovia.scanner.ui.camera.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.ui.theme.Slate800
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal500
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SessionThumbnailTray(
    pageCount: Int,
    latestImagePath: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning here skips the state producer and the whole tile, so an empty session draws
    // nothing.
    if (pageCount <= 0) return

    // Keyed on the path, so a new capture cancels the running decode and starts another; the value
    // stays null until decoding finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, latestImagePath) {
        value = withContext(Dispatchers.IO) {
            // A null path gives a null bitmap, leaving the tile without an image.
            if (latestImagePath == null) return@withContext null
            // Decode downscaled
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inSampleSize = 1
            // Reads only the image bounds
            BitmapFactory.decodeFile(latestImagePath, options)

            // If the bounds could not be read, both sizes are negative, the loop does not run and
            // the second decode returns null.
            val size = maxOf(options.outWidth, options.outHeight)
            // For a 4000 by 3000 photo the sample size goes 1, 2, 4, 8, 16, stopping because 4000
            // / 16 = 250.
            while (size / options.inSampleSize > 256) { options.inSampleSize *= 2 }
            // Without this reset the second call would again return only bounds and no pixels.
            options.inJustDecodeBounds = false
            BitmapFactory.decodeFile(latestImagePath, options)
        }
    }

    Box(
        modifier = modifier
            .padding(16.dp)
            .size(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Slate800)
            .border(2.dp, Teal500, RoundedCornerShape(12.dp))
            .clickable { onClick() }
    ) {
        if (bitmap != null) {
            // Crop fills the square tile whatever the page's aspect ratio.
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "Session thumbnail",
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Crop
            )
        }

        // Count badge
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 6.dp, y = (-6).dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Teal500)
                .border(1.5.dp, Slate950, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Shows the page count as given, with no cap or formatting.
            Text(
                text = pageCount.toString(),
                color = Slate950,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
