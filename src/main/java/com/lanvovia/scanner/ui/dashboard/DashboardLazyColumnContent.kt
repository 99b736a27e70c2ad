/*
 * Fills the dashboard's lazy list. The class is itself a function on LazyListScope, so it can be
 * passed where a list builder lambda is expected. Each time it runs it reads the selected tab, the
 * search query and the displayed sessions from Compose State. It adds items in a fixed order: home
 * section, tabs, files section, empty-session banner, then either a placeholder or one card per
 * session. The other states and callbacks are only passed on to the section and item classes.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.data.model.ScanSession

internal class DashboardLazyColumnContent(
    private val emptySessionCount: Int,
    private val selectedTab: State<DashboardTab>,
    private val searchQuery: State<String>,
    private val onNavigateToCamera: (String) -> Unit,
    private val viewModel: DashboardViewModel,
    private val context: Context,
    private val displayedSessions: State<List<ScanSession>>,
    private val licenseState: State<LicenseInfo>,
    private val upgradeReason: MutableState<String>,
    private val showUpgradeProDialog: MutableState<Boolean>,
    private val validSessions: List<ScanSession>,
    private val showCompressionPicker: MutableState<Boolean>,
    private val showAllToolsSheet: MutableState<Boolean>,
    private val onNavigateToEditor: (Long) -> Unit,
    private val sessionToRename: MutableState<ScanSession?>,
    private val newRenameTitle: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The home section needs both the HOME tab and a blank query, and a query of only spaces
        // still counts as blank.
        if (selectedTab.value == DashboardTab.HOME && searchQuery.value.isBlank()) {
            lazyColumn.item {
                HomeSection(
                    onNavigateToCamera,
                    viewModel,
                    context,
                    displayedSessions,
                    licenseState,
                    upgradeReason,
                    showUpgradeProDialog,
                    validSessions,
                    showCompressionPicker,
                    showAllToolsSheet,
                )
            }
        }

        lazyColumn.item {
            TabsSection(selectedTab, searchQuery, displayedSessions)
        }

        if (selectedTab.value == DashboardTab.FILES) {
            lazyColumn.item { FilesSection(viewModel) }
        }

        if (emptySessionCount > 0) {
            lazyColumn.item { EmptySessionBannerItem(emptySessionCount, viewModel).apply { Content() } }
        }

        if (displayedSessions.value.isEmpty()) {
            lazyColumn.item { SearchEmptyPlaceholderItem(searchQuery, selectedTab).apply { Content() } }
            // Returning here keeps the placeholder as the last item, since there are no session
            // rows to add.
            return
        }

        // The list is read once, so the count, the key lambda and each row all index into the same
        // snapshot.
        val items = displayedSessions.value
        lazyColumn.items(
            count = items.size,
            key = { SessionKey(items[it]) },
        ) { index ->
            SessionItemContent(
                items = items,
                context = context,
                onNavigateToEditor = onNavigateToEditor,
                viewModel = viewModel,
                sessionToRename = sessionToRename,
                newRenameTitle = newRenameTitle,
                showRenameDialog = showRenameDialog,
            ).apply { Content(index) }
        }
    }
}
