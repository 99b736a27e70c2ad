/*
 * Renders the Home tab's "Document Tools" grid as one lazy-list item. HomeSection bundles its
 * callbacks and state holders into a DashboardItemContent and runs its Content with the caller's
 * LazyItemScope. Content builds eight QuickToolItem entries, each pairing a label, icon and badge
 * colours with an action object. Each action gets only the view model, context, session state or
 * flags it uses. The MutableState flags belong to the caller and are passed through unchanged, so
 * the caller and the actions share the same flags.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.WaterDamage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession
import com.lanvovia.scanner.ui.theme.BadgeAllToolsBg
import com.lanvovia.scanner.ui.theme.BadgeAllToolsIcon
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
import com.lanvovia.scanner.ui.theme.TextCharcoal

/**
 * Holds the caller's parameters so Content can reach them without a long parameter list. It keeps
 * no state of its own, and HomeSection builds a new instance on each call.
 */
private class DashboardItemContent(
    private val onNavigateToCamera: (String) -> Unit,
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val displayedSessions: androidx.compose.runtime.State<List<ScanSession>>,
    private val licenseState: androidx.compose.runtime.State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
    private val validSessions: List<ScanSession>,
    private val showCompressionPicker: MutableState<Boolean>,
    private val showAllToolsSheet: MutableState<Boolean>,
) {
    /**
     * Declared as a member extension on LazyItemScope, so calling it needs both an instance of
     * this class and a LazyItemScope receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
                // The horizontal padding of 16dp narrows the width that the two rows below share
                // among their tiles.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Document Tools",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = TextCharcoal,
                            fontWeight = FontWeight.Bold,
                        ),
                    )

                    // Sets the gap between the heading and the first row of tiles.
                    Spacer(Modifier.height(12.dp))

                    // Build all 8 tool items
                    val toolItems = buildList {
                        // The remember call is keyed on the callback, so the same QrCodeScanAction
                        // is kept across recompositions until a different callback is passed. The
                        // fifth argument here is false, as it is for every item whose action gets
                        // no license or upgrade-dialog state.
                        add(remember(onNavigateToCamera) { QrCodeScanAction(onNavigateToCamera) }.let { scanCode ->
                            QuickToolItem("Scan Code", Icons.Default.QrCodeScanner, BadgeScanCodeBg, BadgeScanCodeIcon, false, scanCode)
                        })
                        // Built without remember, so a new action object is created on every
                        // recomposition. The action reads sessions through the State holder, not
                        // from a list captured when it was built.
                        add(QuickToolItem("Watermark", Icons.Default.WaterDamage, BadgeWatermarkBg, BadgeWatermarkIcon, false, WatermarkToolAction(viewModel, context, displayedSessions)))
                        // The fifth argument is true only for this item, Split PDF and Merge PDF.
                        // Those are also the only three actions that receive licenseState,
                        // upgradeReason and showUpgradeProDialog.
                        add(QuickToolItem("eSign PDF", Icons.Default.Draw, BadgeESignBg, BadgeESignIcon, true, SignatureToolAction(viewModel, context, licenseState, upgradeReason, showUpgradeProDialog, displayedSessions)))
                        add(QuickToolItem("Split PDF", Icons.AutoMirrored.Filled.CallSplit, BadgeSplitBg, BadgeSplitIcon, true, SplitToolAction(viewModel, context, licenseState, upgradeReason, showUpgradeProDialog, displayedSessions)))
                        // Unlike the other session tools, this action gets the plain validSessions
                        // list rather than the displayedSessions State. It therefore sees the list
                        // as it was at this composition.
                        add(QuickToolItem("Merge PDF", Icons.AutoMirrored.Filled.CallMerge, BadgeMergeBg, BadgeMergeIcon, true, MergeToolAction(validSessions, viewModel, context, licenseState, upgradeReason, showUpgradeProDialog)))
                        add(QuickToolItem("Protect", Icons.Default.Lock, BadgeProtectBg, BadgeProtectIcon, false, ProtectToolAction(viewModel, context, displayedSessions)))
                        // The remember call has no key, so the first action object is kept for as
                        // long as this item stays in composition. It holds both the all-tools flag
                        // and the compression-picker flag.
                        add(remember { AllToolsCompressionAction(showAllToolsSheet, showCompressionPicker) }.let { compress ->
                            QuickToolItem("Compress", Icons.Default.Compress, BadgeCompressBg, BadgeCompressIcon, false, compress)
                        })
                        // Remembered without a key, like Compress. This action is given only the
                        // all-tools flag.
                        add(remember { ShowAllToolsAction(showAllToolsSheet) }.let { allTools ->
                            QuickToolItem("All Tools", Icons.Default.GridView, BadgeAllToolsBg, BadgeAllToolsIcon, false, allTools)
                        })
                    }

                    // 2 rows x 4 columns
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Row 1: items 0-3
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The first row shows list positions 0 to 3. Each tile has weight 1f,
                            // so tiles share the row width equally after the three 10dp gaps. For
                            // a 328dp row, each tile is (328 − 30) / 4 = 74.5dp.
                            toolItems.take(4).forEach { item ->
                                VeloToolTile(item, Modifier.weight(1f))
                            }
                        }
                        // Row 2: items 4-7
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The second row shows positions 4 to 7. Any items past eight are not
                            // shown. With fewer than eight items, this row has fewer tiles, and
                            // each one grows wider.
                            toolItems.drop(4).take(4).forEach { item ->
                                VeloToolTile(item, Modifier.weight(1f))
                            }
                        }
                    }
                }

                // Emitted after the Column as a second child of the same lazy item, adding 8dp
                // below the grid.
                Spacer(Modifier.height(8.dp))
    }
}

/** The Home tab's section above the list: the "Document Tools" grid. */
@Composable
internal fun LazyItemScope.HomeSection(
    onNavigateToCamera: (String) -> Unit,
    viewModel: DashboardViewModel,
    context: Context,
    displayedSessions: androidx.compose.runtime.State<List<ScanSession>>,
    licenseState: androidx.compose.runtime.State<LicenseInfo>,
    upgradeReason: MutableState<String>,
    showUpgradeProDialog: MutableState<Boolean>,
    validSessions: List<ScanSession>,
    showCompressionPicker: MutableState<Boolean>,
    showAllToolsSheet: MutableState<Boolean>,
) {
    // apply makes the new instance the receiver for the member part of Content. The LazyItemScope
    // part comes from this function's own receiver.
    DashboardItemContent(
        onNavigateToCamera, viewModel, context, displayedSessions, licenseState, upgradeReason,
        showUpgradeProDialog, validSessions, showCompressionPicker, showAllToolsSheet,
    ).apply { Content() }
}
