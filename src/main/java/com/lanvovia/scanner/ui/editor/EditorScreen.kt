/*
 * Renders the document editor: the top bar, a swipeable page carousel with a page counter and a
 * progress overlay, a cleanup brush canvas, a bottom tool row with an optional filter tray, and
 * the title, resize and OCR dialogs. All of it is drawn from one UI state flow that
 * EditorViewModel exposes. User actions go back to the view model, or to the navigation callbacks,
 * through lambdas. The pager and the view model each keep a current page index, and effects keep
 * the two in step. The body shows one of three layouts: pages when the session has any, an error
 * panel when the view model marks the session invalid, and otherwise a loading spinner.
 */
package com.lanvovia.scanner.ui.editor

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.CropRotate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.ui.editor.components.CleanupBrushCanvas
import com.lanvovia.scanner.ui.editor.components.DocumentTitleDialog
import com.lanvovia.scanner.ui.editor.components.FilterSelectionTray
import com.lanvovia.scanner.ui.editor.components.PageCarousel
import com.lanvovia.scanner.ui.editor.components.PageResizeDialog
import com.lanvovia.scanner.ui.theme.ConfigureSystemBars
import com.lanvovia.scanner.ui.theme.Rose500
import com.lanvovia.scanner.ui.theme.Slate400
import com.lanvovia.scanner.ui.theme.Slate500
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400
import com.lanvovia.scanner.ui.theme.Teal500
import com.lanvovia.scanner.ui.tools.DigitizeOcrDialog
import kotlinx.coroutines.launch

/**
 * Editor screen showing the page carousel, the bottom tool bar and the editing dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    viewModel: EditorViewModel,
    sessionId: Long,
    onNavigateBack: () -> Unit,
    onNavigateToCameraAppend: (Long) -> Unit,
    onNavigateToCrop: (Long, Long) -> Unit,
    onNavigateToReorder: (Long) -> Unit,
    onNavigateToLibrary: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The State holder is kept as its own value as well as being read through the `by` delegate
    // below, because EditorTopBarActions is given the holder itself and so reads the latest state
    // whenever it looks, not a copy taken during this composition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder

    val currentSession = uiState.session
    // With no session loaded yet, the page list is empty, so the pager below has zero pages and
    // the body falls through to the invalid-session or loading branch.
    val pages = currentSession?.pages.orEmpty()

    // The page count is passed as a lambda so the pager follows the current size of pages after
    // appends and deletions, instead of fixing it when the state is first remembered.
    val pagerState = rememberPagerState(
        initialPage = 0,
        pageCount = { pages.size }
    )

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on sessionId, so the load runs once when this screen enters composition and again only
    // if a different id is passed in, not on every recomposition.
    LaunchedEffect(sessionId) {
        viewModel.loadSession(sessionId)
    }

    // Sync pager swipes into viewModel
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the pager's starting page as soon as collection begins, and then
        // emits each time currentPage changes, so the view model's index follows every swipe,
        // including the initial page 0.
        snapshotFlow { pagerState.currentPage }.collect { currentPage ->
            viewModel.setCurrentPageIndex(currentPage)
        }
    }

    // A load starts at the first page (loadSessionUpdate); a pager restored on the way back from
    // another screen follows it.
    LaunchedEffect(uiState.isLoading) {
        // The effect is keyed only on isLoading, so it runs when loading finishes, and scrolls the
        // pager to whatever index the view model holds. Index changes the view model makes at any
        // other time do not move the pager through this effect.
        if (!uiState.isLoading) pagerState.scrollToPage(uiState.currentPageIndex)
    }

    // Failures the view model reports (a PDF that could not be written, an unreadable page).
    LaunchedEffect(uiState.error) {
        // A new error value cancels the previous run, which also dismisses any snackbar still
        // showing. Because the key is the message itself, the same message reported twice in a row
        // is shown only once.
        uiState.error?.let { snackbarHostState.showSnackbar(it) }
    }

    // Passes darkIcons = false because the screen background is the dark Slate950 colour.
    ConfigureSystemBars(darkIcons = false)

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        modifier = Modifier
                            .clickable { viewModel.openTitleDialog() }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Falls back to a fixed label while the session is still null, so the bar
                        // is never blank during loading.
                        Text(
                            text = currentSession?.title ?: "Session Editor",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Title",
                            modifier = Modifier.size(12.dp),
                            tint = Slate400
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close Editor",
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    if (pages.isNotEmpty()) {
                        // Clamps a stale index into range, for example index 3 with three pages
                        // becomes 2. This only runs inside the isNotEmpty check, because coerceIn
                        // with the empty range of an empty list would throw.
                        val safeIndex = uiState.currentPageIndex.coerceIn(pages.indices)
                        val activePage = pages[safeIndex]

                        // Undo / Redo toggles
                        IconButton(
                            onClick = { viewModel.undo() },
                            enabled = activePage.undoStack.isNotEmpty() && !uiState.isOperationInProgress
                        ) {
                            // The tint depends only on whether the undo stack is empty. The
                            // enabled flag above also turns false while an operation is running.
                            Icon(
                                imageVector = Icons.Default.Undo,
                                contentDescription = "Undo Transformation",
                                tint = if (activePage.undoStack.isNotEmpty()) Color.White else Slate500
                            )
                        }
                        // Mirrors the undo button, but reads the active page's redo stack.
                        IconButton(
                            onClick = { viewModel.redo() },
                            enabled = activePage.redoStack.isNotEmpty() && !uiState.isOperationInProgress
                        ) {
                            Icon(
                                imageVector = Icons.Default.Redo,
                                contentDescription = "Redo Transformation",
                                tint = if (activePage.redoStack.isNotEmpty()) Color.White else Slate500
                            )
                        }

                        // Save shortcut
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Persist session edits to the database
                                    uiState.session?.let { viewModel.saveSession(it) }
                                }
                            },
                            modifier = Modifier.padding(horizontal = 4.dp)
                        ) {
                            // uiState inside the click lambda goes through the delegate, so the
                            // session that gets saved is the one current at the moment of the
                            // click, not the one seen when this bar was composed. The launch uses
                            // the screen's coroutine scope, so the work is cancelled if the screen
                            // leaves composition.
                            Text(
                                text = "Save Changes",
                                color = Teal500,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    EditorTopBarActions(pages, uiStateHolder, viewModel, scope, snackbarHostState)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Slate950
                ),
                windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
        containerColor = Slate950,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The branch order matters: pages win over the invalid flag, and the spinner is shown
            // only when there are no pages and the session has not been marked invalid.
            if (pages.isNotEmpty()) {
                // Unlike the clamped index in the top bar, getOrNull yields null when the index is
                // out of range. That hides the cleanup canvas and the filter tray, and it hands a
                // null page to the crop action.
                val activePage = pages.getOrNull(uiState.currentPageIndex)

                // Main scrollable carousel
                PageCarousel(
                    pages = pages,
                    pagerState = pagerState,
                    modifier = Modifier.fillMaxSize()
                )

                // Floating page indicator
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Slate900.copy(alpha = 0.8f))
                        .padding(horizontal = 14.dp, vertical = 4.dp)
                ) {
                    // The view model's index is zero-based, so it is shown plus one; with 5 pages
                    // and index 0 the label reads "Page 1 of 5".
                    Text(
                        text = "Page ${uiState.currentPageIndex + 1} of ${pages.size}",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // Operations overlay
                if (uiState.isOperationInProgress) {
                    // It is declared after the carousel in the same Box, so it draws on top of the
                    // page that is showing.
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Slate900.copy(alpha = 0.85f))
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Teal500)
                    }
                }

                // Cleanup brush overlay (active over page carousel)
                if (uiState.isCleanupMode && activePage != null) {
                    // Keyed on both the path and updatedAt, so the bitmap is decoded again when an
                    // edit rewrites the image at the same path. BitmapFactory.decodeFile returns
                    // null for a missing or unreadable file, and the check below then leaves the
                    // canvas out.
                    val cleanupBitmap = remember(activePage.processedImagePath, activePage.updatedAt) {
                        BitmapFactory.decodeFile(activePage.processedImagePath)
                    }
                    if (cleanupBitmap != null) {
                        // The stored brush colour is wrapped in a Compose Color, and every brush
                        // change and the finished strokes go back through the view model, so the
                        // canvas itself keeps no lasting state.
                        CleanupBrushCanvas(
                            activeBitmap = cleanupBitmap,
                            brushColor = Color(uiState.cleanupBrushColor),
                            brushRadiusDp = uiState.cleanupBrushRadiusDp,
                            onBrushColorChange = SetCleanupBrushColor(viewModel),
                            onBrushRadiusChange = SetCleanupBrushRadius(viewModel),
                            onStrokeFinish = CommitCleanupStrokes(viewModel),
                            onClose = CloseCleanupMode(viewModel)
                        )
                    }
                }

                // Floating controls at bottom
                if (!uiState.isCleanupMode) {
                    // The whole bottom block is left out in cleanup mode, so the canvas is the
                    // only set of controls over the page.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                    ) {
                        // Filter selection tray
                        if (uiState.isFilterTrayOpen && activePage != null) {
                            // It is placed before the tool row in the Column, so the tray sits
                            // directly above the toolbar. It shows the active page's current
                            // filter as selected.
                            FilterSelectionTray(
                                selectedFilter = activePage.filterType,
                                onFilterSelected = ApplyColorFilter(viewModel)
                            )
                        }

                        // Toolbar row
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Slate900)
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The row scrolls sideways because nine buttons of at least 52 dp,
                            // with eight 6 dp gaps and 16 dp of padding, need at least 532 dp,
                            // which is wider than many phone screens.
                            EditorToolButton(
                                icon = Icons.Default.Add,
                                label = "Add Page",
                                onClick = NavigateToCameraAppend(onNavigateToCameraAppend, sessionId)
                            )
                            EditorToolButton(
                                icon = Icons.Default.Reorder,
                                label = "Reorder",
                                onClick = NavigateToReorder(onNavigateToReorder, sessionId)
                            )
                            // activePage is passed as it stands and may be null when the index is
                            // out of range, so the crop action has to handle having no page.
                            EditorToolButton(
                                icon = Icons.Default.Crop,
                                label = "Crop",
                                onClick = NavigateToCrop(activePage, onNavigateToCrop, sessionId)
                            )
                            EditorToolButton(
                                icon = Icons.Default.CropRotate,
                                label = "Rotate",
                                onClick = RotateCurrentPage(viewModel)
                            )
                            // Passing isActive highlights the button in Teal400 while the tray is
                            // open, so the same button both opens and closes it.
                            EditorToolButton(
                                icon = Icons.Default.AutoFixHigh,
                                label = "Filters",
                                onClick = ToggleFilterTray(viewModel),
                                isActive = uiState.isFilterTrayOpen
                            )
                            EditorToolButton(
                                icon = Icons.Default.TextFields,
                                label = "Digitize",
                                onClick = { viewModel.openDigitizeDialog() }
                            )
                            // Once this turns cleanup mode on, the whole toolbar is hidden, so
                            // cleanup mode is left from the canvas's own close action, not from
                            // this button.
                            EditorToolButton(
                                icon = Icons.Default.Brush,
                                label = "Clean Up",
                                onClick = ToggleCleanupMode(viewModel),
                                isActive = uiState.isCleanupMode
                            )
                            EditorToolButton(
                                icon = Icons.Default.FormatSize,
                                label = "Resize",
                                onClick = OpenResizeDialog(viewModel)
                            )
                            // Deleting the last page deletes the document, and the editor leaves
                            // for the library instead of showing an empty carousel.
                            EditorToolButton(
                                icon = Icons.Default.Delete,
                                label = "Delete",
                                onClick = DeleteCurrentPage(viewModel, onNavigateToLibrary),
                                tint = Rose500
                            )
                        }
                    }
                }
            } else if (uiState.isInvalidSession) {
                // Reached only when the session has no pages and the view model has set
                // isInvalidSession. The only way out is the back callback.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "This document has no pages and cannot be opened.",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Button(
                        onClick = onNavigateBack,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Teal500)
                    ) {
                        Text(
                            text = "Close",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                // Covers the time before the first load finishes, and any state that has neither
                // pages nor the invalid flag.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Teal500
                )
            }

            // Dialogs
            if (uiState.isTitleDialogOpen && currentSession != null) {
                // Needs a loaded session, because the dialog starts with the current title. An
                // open flag with no session shows nothing.
                DocumentTitleDialog(
                    currentTitle = currentSession.title,
                    onTitleChange = UpdateDocumentTitle(viewModel),
                    onDismiss = CloseTitleDialog(viewModel)
                )
            }
            if (uiState.isResizeDialogOpen) {
                // The resize dialog opens even without a session or a valid page, and then starts
                // from PageFormat.ORIGINAL.
                val activePage = pages.getOrNull(uiState.currentPageIndex)
                val defaultFormat = activePage?.pageFormat ?: PageFormat.ORIGINAL
                PageResizeDialog(
                    currentFormat = defaultFormat,
                    onFormatSelected = SetPageFormat(viewModel),
                    onDismiss = CloseResizeDialog(viewModel)
                )
            }
            if (uiState.isDigitizeDialogOpen && currentSession != null) {
                // Progress is shown through isExtracting while the view model fills in
                // ocrExtractedText. The confirmed text is passed to saveDigitizedText, and closing
                // is left to the view model.
                DigitizeOcrDialog(
                    extractedText = uiState.ocrExtractedText,
                    documentTitle = currentSession.title,
                    isExtracting = uiState.isExtractingOcr,
                    onConfirm = { viewModel.saveDigitizedText(it) },
                    onDismiss = { viewModel.closeDigitizeDialog() }
                )
            }
        }
    }
}

/**
 * Draws one tool entry, an icon above a small label. isActive overrides both the icon and the
 * label with Teal400. Otherwise tint affects only the icon, and the label stays Slate400, so
 * Delete's Rose500 colours only its icon.
 */
@Composable
private fun EditorToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    isActive: Boolean = false,
    tint: Color = Color.White
) {
    // The clip is applied before clickable, so the touch ripple is clipped to the rounded corners.
    // The 52 dp minimum width keeps buttons with short labels the same width as the rest.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .widthIn(min = 52.dp)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is reused as the content description, so screen readers announce the same text
        // that is shown under the icon.
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = if (isActive) Teal400 else tint,
            modifier = Modifier.size(22.dp)
        )
        Text(
            text = label,
            color = if (isActive) Teal400 else Slate400,
            fontSize = 10.sp,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
