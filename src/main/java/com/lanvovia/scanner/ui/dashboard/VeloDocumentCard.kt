/*
 * Renders one scanned document as a tappable card row, built from a ScanSession and a set of
 * callbacks supplied by the caller. The card keeps no document state of its own. Every action goes
 * back to the caller, and only the overflow menu's open flag and the decoded thumbnail are held
 * locally. Data flows one way: the caller changes the session through the callbacks and passes in
 * a new ScanSession, which updates the row.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.theme.CardWhite
import com.lanvovia.scanner.ui.theme.DividerLight
import com.lanvovia.scanner.ui.theme.TextCharcoal
import com.lanvovia.scanner.ui.theme.TextSlateMuted

/**
 * One document in the list: thumbnail, title, page count and folder, the favourite star, and the
 * overflow menu (DocumentMenuContent). The menu's "Move to Folder" is the long-press action;
 * onExport shares the exported PDF.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VeloDocumentCard(
    session: ScanSession,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onExport: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
    onToggleProtection: () -> Unit,
    onCompressPdf: () -> Unit,
    onWatermark: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each card has its own flag, so opening one row's menu leaves the others closed. The state
    // holder itself is passed to the open handler, the dismiss handler and the menu content, so
    // all three share one flag.
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed on both the path and updatedAt, so the bitmap is loaded again when either changes, for
    // example when the path is unchanged but updatedAt moves. Otherwise the cached bitmap is
    // reused across recompositions.
    val thumbnail = remember(session.thumbnailPath, session.updatedAt) { thumbnailBitmap(session) }
    // The inner icon buttons handle their own taps, so tapping star, share or overflow does not
    // also fire onOpen.
    Card(
        modifier = modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onLongPress),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(48.dp, 64.dp).clip(RoundedCornerShape(8.dp)).background(DividerLight),
                contentAlignment = Alignment.Center,
            ) {
                if (thumbnail != null) {
                    // Crop fills the whole 48×64dp tile, trimming the edges of pages whose aspect
                    // ratio differs. The clip on the Box rounds the corners.
                    Image(thumbnail.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.Description, contentDescription = null, tint = TextSlateMuted)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all width left after the fixed thumbnail, spacer and
            // buttons, so a long title is ellipsized instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    session.title,
                    color = TextCharcoal,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (session.isProtected) {
                        Icon(Icons.Default.Lock, contentDescription = "Protected", tint = TextSlateMuted, modifier = Modifier.size(12.dp))
                    }
                    // The singular is used only for exactly 1, so 0 reads "0 pages". A count of 3
                    // in folder Work reads "3 pages · Work".
                    Text(
                        "${session.pageCount} ${if (session.pageCount == 1) "page" else "pages"} · ${session.folder}",
                        color = TextSlateMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            // The star comes from the session, and the button only reports the tap. The icon
            // changes only once the caller passes in an updated session.
            IconButton(onClick = onToggleFavorite) { VeloDocumentFavoriteIcon(session)() }
            // The share button exists only after an export path is set, so unexported documents
            // show one button fewer.
            if (session.pdfExportPath != null) {
                IconButton(onClick = onExport) { Icon(Icons.Default.Share, contentDescription = "Share", tint = TextSlateMuted) }
            }
            // The Box anchors the DropdownMenu to the overflow button, so the menu opens at the
            // button's position.
            Box {
                IconButton(onClick = VeloDocumentMenuOpen(menuExpanded)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More options", tint = TextSlateMuted)
                }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = VeloDocumentMenuDismiss(menuExpanded)) {
                    // isInvalidEmpty is true for a page count of zero or below. The content object
                    // is built and its Content() invoked anew on each recomposition of the open
                    // menu.
                    DocumentMenuContent(
                        isInvalidEmpty = session.pageCount <= 0,
                        onRename = onRename,
                        onDuplicate = onDuplicate,
                        onWatermark = onWatermark,
                        onCompress = onCompressPdf,
                        onToggleProtection = onToggleProtection,
                        onMoveFolder = onLongPress,
                        onDelete = onDelete,
                        menuExpanded = menuExpanded,
                        session = session,
                    ).apply { Content() }
                }
            }
        }
    }
}
