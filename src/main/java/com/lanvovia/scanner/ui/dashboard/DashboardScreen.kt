/*
 * Builds the dashboard. It collects the view model's flows and the license state, and keeps
 * screen-local flags for dialogs and sheets in remembered state. The scaffold's top bar holds the
 * plan badge and search, its bottom bar holds Scan, Gallery and the tabs, and its body is the
 * document list. Click handlers are small action objects that are handed the states they read or
 * set. A tap therefore flips a flag or calls the view model, and the next recomposition shows the
 * matching dialog. Dialogs driven by activeDialog and by the local flags are drawn after the
 * scaffold, on top of it.
 */
package com.lanvovia.scanner.ui.dashboard

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WaterDamage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.dialogs.UpgradeProDialog
import com.lanvovia.scanner.ui.theme.BadgeCompressBg
import com.lanvovia.scanner.ui.theme.BadgeCompressIcon
import com.lanvovia.scanner.ui.theme.BadgeESignBg
import com.lanvovia.scanner.ui.theme.BadgeESignIcon
import com.lanvovia.scanner.ui.theme.BadgeMergeBg
import com.lanvovia.scanner.ui.theme.BadgeMergeIcon
import com.lanvovia.scanner.ui.theme.BadgeProtectBg
import com.lanvovia.scanner.ui.theme.BadgeProtectIcon
import com.lanvovia.scanner.ui.theme.BadgeScanCodeBg
import com.lanvovia.scanner.ui.theme.BadgeScanCodeIcon
import com.lanvovia.scanner.ui.theme.BadgeSplitBg
import com.lanvovia.scanner.ui.theme.BadgeSplitIcon
import com.lanvovia.scanner.ui.theme.BadgeWatermarkBg
import com.lanvovia.scanner.ui.theme.BadgeWatermarkIcon
import com.lanvovia.scanner.ui.theme.SurfaceBackground
import com.lanvovia.scanner.ui.theme.TextCharcoal
import com.lanvovia.scanner.ui.theme.TextSlateMuted
import com.lanvovia.scanner.ui.tools.CompressionPresetDialog
import com.lanvovia.scanner.ui.tools.MergeDocumentsDialog
import com.lanvovia.scanner.ui.tools.SignaturePadDialog
import com.lanvovia.scanner.ui.tools.WatermarkDialog

/**
 * The start screen: header with the plan badge and the search, the document list built by
 * DashboardLazyColumnContent, the capture buttons and the tab bar, and the screen's dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onNavigateToCamera: (String) -> Unit,
    onNavigateToEditor: (Long) -> Unit,
    onNavigateToSettings: () -> Unit,
) {
    // Used for the toast below and passed on to the list content and the tool-sheet actions.
    val context = LocalContext.current
    val allSessions by viewModel.allSessions.collectAsState()
    // These flows are kept as State holders rather than read through by. The child content and the
    // actions then receive the holder and read the current value when they run, instead of a value
    // fixed at this composition.
    val displayedSessions = viewModel.displayedSessions.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val selectedTab = viewModel.selectedTab.collectAsState()
    // The by-delegated values are read in this function, so any change to them recomposes the
    // whole screen body.
    val activeDialog by viewModel.activeDialog.collectAsState()
    val targetSession = viewModel.targetSession.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val userMessage by viewModel.userMessage.collectAsState()
    // The license state comes straight from the LicenseManager singleton, not from the view model.
    // A plan change recomposes the badge and the limit text.
    val licenseState = LicenseManager.licenseState.collectAsState()

    // Screen-local flags live in remember, so they survive recomposition. They reset when the
    // screen leaves composition or the activity is recreated, and they are not part of the view
    // model's state.
    val upgradeReason = remember { mutableStateOf("") }
    val showUpgradeProDialog = remember { mutableStateOf(false) }
    val showCompressionPicker = remember { mutableStateOf(false) }
    val showAllToolsSheet = remember { mutableStateOf(false) }
    // Renaming uses three states: the target session, the edited title and the dialog flag. Each
    // rename action is handed the ones it reads or resets.
    val sessionToRename = remember { mutableStateOf<ScanSession?>(null) }
    val newRenameTitle = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }

    // Documents with pages count against the free limit; those without go to the banner.
    val validSessions = allSessions.filter { it.pages.isNotEmpty() }
    // Example: five sessions, two of them with no pages, give three valid sessions and an
    // emptySessionCount of two.
    val emptySessionCount = allSessions.size - validSessions.size

    // The picker returns a list of content URIs, which is empty when the user backs out. The view
    // model imports them, and GalleryResultHandler carries the editor navigation callback.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.importGalleryImages(uris, GalleryResultHandler(onNavigateToEditor))
    }
    // Both handlers are built on each composition and shared: the tab handler by all four tab
    // items, the search handler by the text field and its clear button.
    val onTabSelected = DashboardTabSelectionAction(onNavigateToSettings, viewModel)
    val onSearchChange = SearchQueryChangeHandler(viewModel)

    // Keyed on the message, so each new non-null message shows one toast. Clearing it sets the key
    // back to null, which restarts the effect with nothing to show and lets an identical later
    // message fire again.
    LaunchedEffect(userMessage) {
        userMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearMessage()
        }
    }

    Scaffold(
        containerColor = SurfaceBackground,
        topBar = {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("ScanMatrix", color = TextCharcoal, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Every tap on the badge goes through FreeStarterUpgradeAction, which is given
                    // the valid sessions, the license state and the upgrade dialog states.
                    Surface(
                        onClick = BadgeClickAction(FreeStarterUpgradeAction(validSessions, licenseState, upgradeReason, showUpgradeProDialog)),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // The free-plan text is built on every recomposition, whatever the plan.
                        // With three valid documents and a limit of five it reads FREE 3/5.
                        ProBadgeLabel(licenseState.value.isPro, "FREE ${validSessions.size}/${licenseState.value.maxFreeScans}")
                    }
                }
                // The field shows the view model's query flow. Each keystroke goes through the
                // change handler, and the field updates only when the flow emits the new query.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = onSearchChange,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    placeholder = { Text("Search documents") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (searchQuery.value.isNotEmpty()) {
                            // Shown only while the query is non-empty. It is given the same change
                            // handler as typing.
                            IconButton(onClick = ClearSearchAction(onSearchChange)) {
                                Icon(Icons.Default.Close, contentDescription = "Clear search")
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
            }
        },
        bottomBar = {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The Scan action gets the camera callback and the Gallery action gets the
                    // picker launcher. Both get the same valid sessions and upgrade states, so
                    // they share one upgrade dialog and one count of documents.
                    Button(
                        onClick = VeloCaptureScanClick(DocumentCameraAction(validSessions, onNavigateToCamera, licenseState, upgradeReason, showUpgradeProDialog)),
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Scan")
                    }
                    OutlinedButton(
                        onClick = VeloCaptureGalleryClick(DocumentGalleryAction(validSessions, galleryLauncher, licenseState, upgradeReason, showUpgradeProDialog)),
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Gallery")
                    }
                }
                // Home, Files and Favorites are highlighted from selectedTab. Settings is never
                // marked selected; its item goes through the same onTabSelected handler, which was
                // built with onNavigateToSettings.
                NavigationBar {
                    NavigationBarItem(
                        selected = selectedTab.value == DashboardTab.HOME,
                        onClick = SelectHomeTabAction(onTabSelected),
                        icon = { Icon(Icons.Default.Home, contentDescription = null) },
                        label = { Text("Home") },
                    )
                    NavigationBarItem(
                        selected = selectedTab.value == DashboardTab.FILES,
                        onClick = VeloBottomNavigationFilesClick(onTabSelected),
                        icon = { Icon(Icons.Default.Folder, contentDescription = null) },
                        label = { Text("Files") },
                    )
                    NavigationBarItem(
                        selected = selectedTab.value == DashboardTab.FAVORITES,
                        onClick = VeloBottomNavigationFavoritesClick(onTabSelected),
                        icon = { Icon(Icons.Default.Star, contentDescription = null) },
                        label = { Text("Favorites") },
                    )
                    NavigationBarItem(
                        selected = false,
                        onClick = VeloBottomNavigationSettingsClick(onTabSelected),
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = { Text("Settings") },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The list content is an object holding the states and callbacks, passed as the
            // LazyColumn's content lambda. It reads their current values whenever the list is
            // built.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = DashboardLazyColumnContent(
                    emptySessionCount = emptySessionCount,
                    selectedTab = selectedTab,
                    searchQuery = searchQuery,
                    onNavigateToCamera = onNavigateToCamera,
                    viewModel = viewModel,
                    context = context,
                    displayedSessions = displayedSessions,
                    licenseState = licenseState,
                    upgradeReason = upgradeReason,
                    showUpgradeProDialog = showUpgradeProDialog,
                    validSessions = validSessions,
                    showCompressionPicker = showCompressionPicker,
                    showAllToolsSheet = showAllToolsSheet,
                    onNavigateToEditor = onNavigateToEditor,
                    sessionToRename = sessionToRename,
                    newRenameTitle = newRenameTitle,
                    showRenameDialog = showRenameDialog,
                ),
            )
            // While the view model reports work in progress, a progress bar is drawn across the
            // top of the list inside the same Box, and the list stays visible underneath.
            if (isProcessing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }
    }

    // Tapping outside the dialog and pressing Cancel both use RenameCancelAction, so both reset
    // the same states.
    if (showRenameDialog.value) {
        AlertDialog(
            onDismissRequest = RenameCancelAction(showRenameDialog, sessionToRename),
            title = { Text("Rename Document") },
            text = {
                OutlinedTextField(
                    value = newRenameTitle.value,
                    onValueChange = RenameTitleChangeHandler(newRenameTitle),
                    label = { Text("Title") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = RenameConfirmAction(viewModel, sessionToRename, newRenameTitle, showRenameDialog)) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = RenameCancelAction(showRenameDialog, sessionToRename)) { Text("Cancel") }
            },
        )
    }

    // This dialog is driven by the view model's activeDialog, not a local flag. Each folder button
    // gets the targetSession holder and acts on whatever session it holds when tapped.
    if (activeDialog == ActiveToolDialog.FOLDER_MOVE) {
        AlertDialog(
            onDismissRequest = DismissDialogAction(viewModel),
            title = { Text("Move to Folder") },
            text = {
                Column {
                    DashboardFolders.forEach { folder ->
                        TextButton(onClick = MoveToFolderAction(targetSession, viewModel, folder), modifier = Modifier.fillMaxWidth()) {
                            Text(folder, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = DismissDialogAction(viewModel)) { Text("Cancel") } },
        )
    }

    // Lists only sessions with pages. A choice goes through SessionListContent, which is also
    // handed the flag that closes this picker.
    if (showCompressionPicker.value) {
        AlertDialog(
            onDismissRequest = CompressionPickerDismissAction(showCompressionPicker),
            title = { Text("Choose a document to compress") },
            text = { LazyColumn(content = SessionListContent(validSessions, viewModel, showCompressionPicker)) },
            confirmButton = {},
            dismissButton = { TextButton(onClick = CompressionPickerDismissAction(showCompressionPicker)) { Text("Cancel") } },
        )
    }

    // Copied into a local val so the null checks below smart-cast it, and the dialog callbacks
    // capture this session rather than the holder.
    val toolTarget = targetSession.value
    // Watermark, compression and eSign need a target and draw nothing while it is null. Merge
    // works over the whole valid list and needs none. FOLDER_MOVE, handled above, and any other
    // value fall to the empty branch.
    when (activeDialog) {
        ActiveToolDialog.WATERMARK -> if (toolTarget != null) {
            WatermarkDialog(onDismiss = DismissDialogAction(viewModel), onApplyWatermark = { viewModel.applyWatermark(toolTarget, it) })
        }
        ActiveToolDialog.COMPRESSION -> if (toolTarget != null) {
            CompressionPresetDialog(toolTarget.title, DismissDialogAction(viewModel)) { viewModel.compressDocument(toolTarget, it) }
        }
        // The merge callback receives the chosen ids and title, and passes the editor navigation
        // callback on to the view model together with them.
        ActiveToolDialog.MERGE -> MergeDocumentsDialog(validSessions, DismissDialogAction(viewModel)) { ids, title ->
            viewModel.mergeDocuments(ids, title, onNavigateToEditor)
        }
        ActiveToolDialog.ESIGN -> if (toolTarget != null) {
            SignaturePadDialog(onDismiss = DismissDialogAction(viewModel)) { bitmap, placement ->
                viewModel.applySignatureToSession(toolTarget, bitmap, placement)
            }
        }
        else -> {}
    }

    // Every action given upgradeReason and this flag shares this one dialog, which shows the
    // reason currently held. Dismissing only clears the flag, so the old reason stays until
    // another action sets a new one.
    if (showUpgradeProDialog.value) {
        UpgradeProDialog(reason = upgradeReason.value, onDismiss = { showUpgradeProDialog.value = false })
    }

    // The sheet's items are rebuilt each time it composes. The boolean in each item marks a Pro
    // tool. Only those three Pro items get the license and upgrade states; the free ones are built
    // without them.
    if (showAllToolsSheet.value) {
        ModalBottomSheet(onDismissRequest = { showAllToolsSheet.value = false }) {
            val items = listOf(
                AllToolSheetItem("Scan QR Code", "Read QR codes and barcodes", Icons.Default.QrCodeScanner, BadgeScanCodeBg, BadgeScanCodeIcon, false, QrCodeScanAction(onNavigateToCamera, showAllToolsSheet)),
                AllToolSheetItem("Watermark", "Stamp text over every page", Icons.Default.WaterDamage, BadgeWatermarkBg, BadgeWatermarkIcon, false, AllToolsWatermarkAction(viewModel, context, showAllToolsSheet, displayedSessions)),
                AllToolSheetItem("eSign PDF", "Draw and place your signature", Icons.Default.Draw, BadgeESignBg, BadgeESignIcon, true, AllToolsSignatureAction(viewModel, context, showAllToolsSheet, licenseState, upgradeReason, showUpgradeProDialog, displayedSessions)),
                AllToolSheetItem("Split PDF", "Cut a document in two", Icons.AutoMirrored.Filled.CallSplit, BadgeSplitBg, BadgeSplitIcon, true, AllToolsSplitAction(viewModel, context, showAllToolsSheet, licenseState, upgradeReason, showUpgradeProDialog, displayedSessions)),
                AllToolSheetItem("Merge PDF", "Join documents into one", Icons.AutoMirrored.Filled.CallMerge, BadgeMergeBg, BadgeMergeIcon, true, AllToolsMergeAction(validSessions, viewModel, context, showAllToolsSheet, licenseState, upgradeReason, showUpgradeProDialog)),
                AllToolSheetItem("Protect", "Lock or unlock a document", Icons.Default.Lock, BadgeProtectBg, BadgeProtectIcon, false, AllToolsProtectAction(viewModel, context, showAllToolsSheet, displayedSessions)),
                AllToolSheetItem("Compress", "Make the PDF smaller", Icons.Default.Compress, BadgeCompressBg, BadgeCompressIcon, false, AllToolsCompressionAction(showAllToolsSheet, showCompressionPicker)),
            )
            Column(modifier = Modifier.padding(bottom = 24.dp)) {
                Text("All Tools", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                // Rows appear in the list's order, so reordering the items above reorders the
                // sheet.
                items.forEach { AllToolRow(it) }
            }
        }
    }
}

/**
 * One row of the All Tools sheet: a tinted icon tile, the title and description, and a PRO mark
 * for Pro tools. The whole row is the touch target and runs the item's action through
 * AllToolItemClickAction.
 */
@Composable
private fun AllToolRow(item: AllToolSheetItem) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = AllToolItemClickAction(item)).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = RoundedCornerShape(12.dp), color = item.containerColor, modifier = Modifier.size(40.dp)) {
            Box(contentAlignment = Alignment.Center) { Icon(item.icon, contentDescription = null, tint = item.iconColor) }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = TextCharcoal, fontWeight = FontWeight.SemiBold)
            Text(item.description, color = TextSlateMuted, fontSize = 12.sp)
        }
        if (item.requiresPro) Text("PRO", color = item.iconColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
