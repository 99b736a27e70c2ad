package com.lanvovia.scanner.ui.dashboard

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.lanvovia.scanner.data.model.ScanSession
import java.io.File

/**
 * The card actions that SessionItemContent builds for one session (opening and renaming are
 * OpenSessionAction and RenameSessionAction).
 */
internal class MoveSessionToFolderAction(
    private val viewModel: DashboardViewModel,
    private val session: ScanSession,
) : () -> Unit {
    /** Long press and the menu's "Move to Folder": the folder dialog targets this session. */
    override fun invoke() = viewModel.openToolDialog(ActiveToolDialog.FOLDER_MOVE, session)
}

internal class ShareSessionPdfAction(
    private val context: Context,
    private val session: ScanSession,
) : () -> Unit {
    /** Shares the exported PDF; the card offers this only when the session has one. */
    override fun invoke() {
        val file = session.pdfExportPath?.let(::File)?.takeIf { it.exists() } ?: return
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Share Document"))
    }
}

internal class DuplicateSessionAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    override fun invoke() = viewModel.duplicateSession(session.id)
}

internal class ToggleFavoriteAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    override fun invoke() = viewModel.toggleFavorite(session.id)
}

internal class DeleteSessionAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    override fun invoke() = viewModel.deleteSession(session.id)
}

internal class ToggleProtectionAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    override fun invoke() = viewModel.toggleProtection(session)
}

internal class CompressSessionAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    override fun invoke() = viewModel.openToolDialog(ActiveToolDialog.COMPRESSION, session)
}

internal class WatermarkSessionAction(private val viewModel: DashboardViewModel, private val session: ScanSession) : () -> Unit {
    /** The menu's "Add Watermark" for this session. */
    override fun invoke() = viewModel.openToolDialog(ActiveToolDialog.WATERMARK, session)
}
