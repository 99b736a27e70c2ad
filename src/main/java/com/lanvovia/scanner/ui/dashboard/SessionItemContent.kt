/*
 * Renders one dashboard row. It looks up the session at the given index and hands it to
 * VeloDocumentCard with one callback object for each card action. Each object is built for this
 * session, so the card calls it with no arguments and the object supplies the context, view model
 * or rename states it needs.
 */
package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.ScanSession

internal class SessionItemContent(
    private val items: List<ScanSession>,
    private val context: Context,
    private val onNavigateToEditor: (Long) -> Unit,
    private val viewModel: DashboardViewModel,
    private val sessionToRename: MutableState<ScanSession?>,
    private val newRenameTitle: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must fall within items. DashboardLazyColumnContent passes the same list whose
        // size it used as the item count, so indices 0 to size-1 are valid.
        val session = items[index]

        VeloDocumentCard(
            session = session,
            onOpen = OpenSessionAction(session, context, onNavigateToEditor),
            onLongPress = MoveSessionToFolderAction(viewModel, session),
            onExport = ShareSessionPdfAction(context, session),
            onRename = RenameSessionAction(session, sessionToRename, newRenameTitle, showRenameDialog),
            onDuplicate = DuplicateSessionAction(viewModel, session),
            onToggleFavorite = ToggleFavoriteAction(viewModel, session),
            onDelete = DeleteSessionAction(viewModel, session),
            onToggleProtection = ToggleProtectionAction(viewModel, session),
            onCompressPdf = CompressSessionAction(viewModel, session),
            onWatermark = WatermarkSessionAction(viewModel, session),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
}
