/*
 * Holds the smaller composables the dashboard list is built from: the heading with its count, the
 * Files tab's folder chips, the empty-state message, the banner for documents without pages and
 * the tool tile. It also holds the folder list and the row key helper. These pieces read
 * view-model flows or the State holders passed to them. Each tap goes straight to the view model
 * or to the item's own action.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.theme.TextCharcoal
import com.lanvovia.scanner.ui.theme.TextSlateLight
import com.lanvovia.scanner.ui.theme.TextSlateMuted
import com.lanvovia.scanner.ui.theme.VeloDanger

/** The folders a document can be moved to; "All" is the default folder of every new document. */
internal val DashboardFolders = listOf("All", "Work", "Personal", "Receipts")

/** The lazy-list key of a document row: its id, which a Bundle can store. */
internal fun SessionKey(session: ScanSession): Any = session.id

/** The list's heading: which tab (or the search) is shown, and how many documents match. */
@Composable
internal fun TabsSection(
    selectedTab: State<DashboardTab>,
    searchQuery: State<String>,
    displayedSessions: State<List<ScanSession>>,
) {
    // A non-blank search wins over the tab, so typing while on Favorites titles the list Search
    // Results. A query made only of spaces does not count as a search.
    val title = when {
        searchQuery.value.isNotBlank() -> "Search Results"
        selectedTab.value == DashboardTab.FILES -> "All Files"
        selectedTab.value == DashboardTab.FAVORITES -> "Favorites"
        else -> "Recent Documents"
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = TextCharcoal, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Example: one match reads "1 document", while zero or two read "0 documents" or "2
        // documents".
        Text("${displayedSessions.value.size} ${if (displayedSessions.value.size == 1) "document" else "documents"}", color = TextSlateMuted, fontSize = 12.sp)
    }
}

/** The Files tab's folder filter. */
@Composable
internal fun FilesSection(viewModel: DashboardViewModel) {
    // The selected chip comes from the view model's flow. Tapping a chip only asks the view model
    // to change the folder, and the highlight moves when the flow emits.
    val selectedFolder by viewModel.selectedFolder.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // These chips use the same list as the move dialog, so every folder a document can be
        // moved to has a chip here.
        DashboardFolders.forEach { folder ->
            FilterChip(
                selected = folder == selectedFolder,
                onClick = { viewModel.selectFolder(folder) },
                label = { Text(folder) },
            )
        }
    }
}

@Composable
internal fun VeloEmptyPlaceholder(isSearchResult: Boolean, isFavorites: Boolean) {
    // Search takes precedence over favorites, so an empty search on the Favorites tab shows the
    // search message instead.
    val (title, hint) = when {
        isSearchResult -> "No documents found" to "Try another title or folder name"
        isFavorites -> "No favorites yet" to "Tap the star on a document to add it here"
        else -> "No documents yet" to "Tap Scan to capture your first document"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Description, contentDescription = null, tint = TextSlateLight, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, color = TextCharcoal, fontWeight = FontWeight.SemiBold)
        Text(hint, color = TextSlateMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The wording follows the count: 1 gives "1 empty document has no pages", and 3 gives "3 empty
 * documents have no pages". Remove hands the clean-up to the view model, and the count changes
 * only when its session list does.
 */
@Composable
internal fun EmptySessionBannerContent(emptySessionCount: Int, viewModel: DashboardViewModel) {
    Row(modifier = Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Warning, contentDescription = null, tint = VeloDanger, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "$emptySessionCount empty ${if (emptySessionCount == 1) "document has" else "documents have"} no pages",
            color = TextCharcoal,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { viewModel.removeInvalidEmptyDocuments() }) { Text("Remove", color = VeloDanger) }
    }
}

/** A tile of the "Document Tools" grid; Pro tools carry a PRO mark. */
@Composable
internal fun VeloToolTile(item: QuickToolItem, modifier: Modifier = Modifier) {
    // Clip comes before clickable, so the ripple stays inside the 12 dp rounded tile. Padding
    // comes after clickable, so the vertical padding is part of the touch area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = item.onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(item.containerColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(item.icon, contentDescription = null, tint = item.iconColor)
        }
        Spacer(Modifier.height(6.dp))
        // Limited to one line, so a long title cannot wrap and push the tile taller.
        Text(item.title, color = TextCharcoal, fontSize = 11.sp, maxLines = 1, textAlign = TextAlign.Center)
        // The PRO mark takes the tile's icon colour. It is only a label; the tile's onClick is
        // used as given.
        if (item.requiresPro) Text("PRO", color = item.iconColor, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
