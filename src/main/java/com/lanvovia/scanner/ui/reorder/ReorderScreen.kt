/*
 * Shows the pages of one captured session as a two-column grid of thumbnails in which pages can be
 * moved earlier or later, or deleted. On entry the session's pages are loaded once, sorted by
 * pageIndex, into a snapshot state list that is the single source of truth for the grid. Moves
 * only change that in-memory list; they are written back through DocumentRepository.reorderPages
 * when the top-bar done action is tapped. Deletions instead go to the repository at once, followed
 * by a save of the remaining order. Leaving with the back icon discards any unsaved moves.
 */
package com.lanvovia.scanner.ui.reorder

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.scanner.data.db.DocumentDatabase
import com.lanvovia.scanner.data.model.DocumentPage
import com.lanvovia.scanner.data.repository.DocumentRepository
import com.lanvovia.scanner.ui.theme.ConfigureSystemBars
import com.lanvovia.scanner.ui.theme.Slate800
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal500

import java.io.File

import kotlinx.coroutines.launch

/**
 * Reorder/remove screen for a captured session, using move-up/move-down
 * and delete buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReorderScreen(
    sessionId: Long,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the database handle and repository are built once per composition, from the
    // application context rather than the screen's context.
    val repository = remember {
        val db = DocumentDatabase.getDatabase(context.applicationContext)
        DocumentRepository(db.documentDao(), context)
    }
    
    // A snapshot state list, so each add or remove recomposes the grid and renumbers every card
    // from its new position.
    val pages = remember { mutableStateListOf<DocumentPage>() }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on sessionId, so the load runs again only if a different session is passed in.
    LaunchedEffect(sessionId) {
        val session = repository.getSessionWithPages(sessionId)
        // When no session is found, the list stays empty and the grid shows nothing, but loading
        // still ends.
        if (session != null) {
            // Clearing first keeps a rerun of this effect from appending a second copy of the
            // pages.
            pages.clear()
            pages.addAll(session.pages.sortedBy { it.pageIndex })
        }
        isLoading = false
    }
    
    // Asks for light system bar icons to suit the dark Slate950 background.
    ConfigureSystemBars(darkIcons = false)

    // Content insets cover all safe-drawing sides, so innerPadding includes the bottom inset as
    // well as the space taken by the top bar.
    Scaffold(
        modifier = modifier,
        containerColor = Slate950,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { ReorderPagesTitle() },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        ReorderBackIcon()
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // An empty list is never written here, so tapping done with no
                                // pages only navigates back.
                                if (pages.isNotEmpty()) {
                                    // toList passes a snapshot of the current order, so later
                                    // edits to the state list cannot change what is being saved.
                                    repository.reorderPages(sessionId, pages.toList())
                                }
                                // Runs in the same coroutine after the write finishes, so the
                                // previous screen sees the new order.
                                onNavigateBack()
                            }
                        }
                    ) {
                        ReorderDoneIcon()
                    }
                },
                // Top and horizontal insets only
                windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate950)
            )
        }
    ) { innerPadding ->
        LazyVerticalGrid(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items have no key, so index is the card's position at this composition, and the move
            // buttons act on that position.
            itemsIndexed(pages) { index, page ->
                val thumbnail = remember(page.processedImagePath) {
                    val file = File(page.processedImagePath)
                    // A missing file gives null, and a file BitmapFactory cannot decode also
                    // yields null, leaving only the dark card background.
                    if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                }

                // aspectRatio 0.72 is width over height, so a card 150dp wide is about 208dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.72f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Slate900)
                        .border(1.5.dp, Slate800, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (thumbnail != null) {
                        Image(
                            bitmap = thumbnail.asImageBitmap(),
                            contentDescription = "Page ${index + 1}",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // Page number badge
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Teal500),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the 1-based position, so it changes as soon as the page is moved.
                        Text(
                            text = (index + 1).toString(),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = Slate950
                        )
                    }
                    
                    // Laid over the bottom of the thumbnail on a 75% opaque strip, so the buttons
                    // stay readable on any image.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Slate950.copy(alpha = 0.75f))
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                         // removeAt returns the page it removes, and that page is reinserted one
                         // slot earlier; with [A, B, C] at index 2 this gives [A, B] and then [A,
                         // C, B].
                         IconButton(
                            onClick = {
                                if (index > 0) pages.add(index - 1, pages.removeAt(index))
                            },
                            modifier = Modifier.size(32.dp),
                            enabled = index > 0
                        ) {
                            // The tint follows the same index > 0 test as enabled, so the first
                            // card's up arrow is greyed out.
                            Icon(
                                imageVector = Icons.Default.ArrowUpward,
                                contentDescription = "Move earlier",
                                tint = if (index > 0) Color.White else Slate800
                            )
                        }
                        // After removeAt, inserting at index + 1 puts the page just past its old
                        // neighbour; with [A, B, C] at index 0 this gives [B, C] and then [B, A,
                        // C].
                        IconButton(
                            onClick = {
                                if (index < pages.size - 1) pages.add(index + 1, pages.removeAt(index))
                            },
                            modifier = Modifier.size(32.dp),
                            enabled = index < pages.size - 1
                        ) {
                            // Greyed out on the last card, where index equals pages.size - 1.
                            Icon(
                                imageVector = Icons.Default.ArrowDownward,
                                contentDescription = "Move later",
                                tint = if (index < pages.size - 1) Color.White else Slate800
                            )
                        }
                        // Unlike the move buttons, delete has no enabled condition, so even a
                        // session's only page can be removed.
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // Deletion is saved at once, unlike moves. The page is deleted
                                    // first, then dropped from the list by identity (its index may
                                    // have changed meanwhile), and the remaining pages are saved in
                                    // their on-screen order. The list passed on never contains the
                                    // deleted page.
                                    repository.deletePage(page.id, sessionId)
                                    pages.remove(page)
                                    // Unlike the done action, this save also runs when the list
                                    // has become empty after the last page was deleted.
                                    repository.reorderPages(sessionId, pages.toList())
                                }
                            },
                            modifier = Modifier.size(32.dp)
                        ) {
                            ReorderDeleteIcon()
                        }
                    }
                }
            }
        }
        
    }
}
