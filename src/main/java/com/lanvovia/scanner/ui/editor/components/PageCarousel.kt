/*
 * Shows a horizontal pager in which each page decodes its processed image file and displays it
 * fitted inside padding. The page count comes from the caller's pager state, and pages is looked
 * up by index. Decoded images are cached per page path and update time. A file that cannot be
 * decoded shows placeholder text instead.
 */
package com.lanvovia.scanner.ui.editor.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.ui.theme.Slate400

/**
 * One pager page per document page, each showing its processed image fitted to the page.
 */
@Composable
fun PageCarousel(
    pages: List<DocumentPage>,
    pagerState: PagerState,
    modifier: Modifier = Modifier
) {
    // An index past the end of pages renders an empty pager page instead of throwing.
    HorizontalPager(state = pagerState, modifier = modifier) { index ->
        val page = pages.getOrNull(index) ?: return@HorizontalPager
        // Keyed on updatedAt too: edits rewrite the processed image under the same file name.
        val image = remember(page.processedImagePath, page.updatedAt) {
            // decodeFile returns null for a missing or unreadable file. The full-size decode runs
            // during composition, and only when the path or updatedAt changes.
            BitmapFactory.decodeFile(page.processedImagePath)?.asImageBitmap()
        }
        Box(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null result falls through to the text below, so a broken file does not crash the
            // pager.
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = "Page ${index + 1}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // The placeholder keeps the page slot occupied, so page positions still match
                // indexes.
                Text("Page image unavailable", color = Slate400)
            }
        }
    }
}
