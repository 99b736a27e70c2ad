/*
 * Callback moving the targeted session into the folder given at construction.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.State
import com.lanvovia.scanner.data.model.ScanSession

internal class MoveToFolderAction(
    private val targetSession: State<ScanSession?>,
    private val viewModel: DashboardViewModel,
    private val folderName: String
) : () -> Unit {
    override fun invoke() {
        // Read at call time; a null target means no move.
        targetSession.value?.let {
            viewModel.moveSessionToFolder(it.id, folderName)
        }
    }
}
