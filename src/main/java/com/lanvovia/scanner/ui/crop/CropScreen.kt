/*
 * Shows a crop-adjustment screen for one scanned page, driven entirely by CropViewModel's state
 * flow. Clicks and drags go out as ViewModel calls, and the resulting state comes back through
 * uiState to redraw the canvas, buttons and snackbar. The screen keeps no crop data of its own
 * beyond the snackbar host. Loading is started by an effect keyed on the page and session ids, and
 * navigation to the editor happens only through the completion callback handed to
 * applyCropAndContinue.
 */
package com.lanvovia.scanner.ui.crop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.ui.crop.components.InteractiveQuadCanvas
import com.lanvovia.scanner.ui.theme.ConfigureSystemBars
import com.lanvovia.scanner.ui.theme.Slate900
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal500

/**
 * CropScreen – full-screen crop adjustment view.
 *
 * Shows the raw bitmap with an interactive 4-corner quad overlay.
 * The user drags the handles to reframe the page.
 *
 * Protocol:
 *  1. Loads the page for pageId/sessionId on first composition
 *  2. Collects CropUiState on every render
 *  3. Shows auto-detection messages in a snackbar, then clears them
 *  4. Passes live quad to InteractiveQuadCanvas for drag handles
 *  5. "Full" button → resetToFullBounds(), "Auto" button → autoDetectBounds()
 *  6. "Next" button → applyCropAndContinue() → onNavigateToEditor(sessionId)
 *
 * @param viewModel   CropViewModel
 * @param pageId      The page id to load
 * @param sessionId   The scan session id for downstream navigation
 * @param onNavigateBack          Called when the user taps the back icon
 * @param onNavigateToEditor      Called with sessionId after the crop is applied
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CropScreen(
    viewModel: CropViewModel,
    pageId: Long,
    sessionId: Long,
    onNavigateBack: () -> Unit,
    onNavigateToEditor: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each emission of uiState recomposes the screen, so every flag and bitmap read below always
    // reflects the ViewModel's latest values.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so that a snackbar already on screen survives recompositions triggered by state
    // changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on both ids, so loadPage runs again only when either id changes, not on every
    // recomposition.
    LaunchedEffect(pageId, sessionId) {
        viewModel.loadPage(pageId, sessionId)
    }

    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed, so
    // clearAutoMessage runs only after the message has been seen. If a new message arrives while
    // one is showing, this effect is cancelled and restarted with the new text.
    LaunchedEffect(uiState.autoMessage) {
        uiState.autoMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearAutoMessage()
        }
    }

    // Light system-bar icons are requested because the screen background is the dark Slate950.
    ConfigureSystemBars(darkIcons = false)

    // Passed as contentWindowInsets so innerPadding keeps the canvas and the bottom strip clear of
    // system bars and cutouts. The top bar applies only the top and horizontal sides itself.
    val safeDrawingInsets = WindowInsets.safeDrawing
    // The snackbar host is lifted 72dp so snackbars sit above the bottom control strip rather than
    // behind it. The top-bar action rotates the source image clockwise through rotateSource.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = adjustBoundariesTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = backIcon)
                },
                actions = {
                    IconButton(onClick = { viewModel.rotateSource(clockwise = true) }, content = rotateIcon)
                },
                windowInsets = WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top + WindowInsetsSides.Horizontal
                ),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate950)
            )
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.padding(bottom = 72.dp)
            )
        },
        containerColor = Slate950,
        contentWindowInsets = safeDrawingInsets
    ) { innerPadding ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // ── Main crop canvas ──────────────────────────────────────────────
            val bmp = uiState.rawBitmap
            // The canvas needs both values, so if either is still null the spinner shows instead.
            // For example, a loaded bitmap with no quad yet still shows the spinner.
            val quad = uiState.currentQuad

            if (bmp != null && quad != null) {
                // Every drag change goes straight to updateQuad, and the canvas redraws from
                // currentQuad on the next state emission. Drag start and stop are reported with
                // the touch point and canvas size through updateDragState.
                InteractiveQuadCanvas(
                    sourceBitmap = bmp,
                    quad = quad,
                    onQuadChanged = { viewModel.updateQuad(it) },
                    onDragStateChanged = { active, touch, width, height ->
                        viewModel.updateDragState(active, touch, width, height)
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Loading state
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Teal500
                )
            }

            // ── Bottom control strip ──────────────────────────────────────────
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Slate900.copy(alpha = 0.9f))
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // The strip is declared after the canvas in the same Box, so it draws over the
                // canvas's bottom edge instead of shrinking it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "Full" reset button
                    OutlinedButton(
                        onClick = { viewModel.resetToFullBounds() },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        // Unlike the other two buttons, Full has no enabled condition and stays
                        // tappable during detection or processing.
                        Text("Full")
                    }

                    // "Auto" re-detect button
                    OutlinedButton(
                        onClick = { viewModel.autoDetectBounds() },
                        enabled = !uiState.isDetecting && !uiState.isProcessing,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Teal500
                        )
                    ) {
                        // Auto is disabled while detection or processing is running, so repeated
                        // taps cannot start a second overlapping run.
                        Icon(Icons.Default.AutoFixHigh, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
                        // The label switches to "Finding…" for as long as isDetecting stays true.
                        Text(if (uiState.isDetecting) "Finding…" else "Auto")
                    }

                    // Apply button
                    Button(
                        onClick = { viewModel.applyCropAndContinue(onComplete = { onNavigateToEditor(sessionId) }) },
                        enabled = !uiState.isDetecting && !uiState.isProcessing,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Teal500
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // While processing, a spinner replaces the label. The button is disabled
                        // at the same time, so applyCropAndContinue cannot be invoked twice and
                        // navigate twice.
                        if (uiState.isProcessing) {
                            CircularProgressIndicator(
                                color = Color.White
                            )
                        } else {
                            // Slate950 text is used for contrast against the Teal500 button
                            // container.
                            Text("Next", color = Slate950, fontWeight = FontWeight.Bold)
                            Icon(Icons.Default.Check, null, modifier = Modifier.padding(start = 4.dp), tint = Slate950)
                        }
                    }
                }
            }
        }
    }
}
