/*
 * Fills a lazy list with one full-width button per session; tapping a button closes the
 * compression picker and opens the compression dialog for that session.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanvovia.scanner.data.model.ScanSession

internal class SessionListContent(
    private val validSessions: List<ScanSession>,
    private val viewModel: DashboardViewModel,
    private val showCompressionPicker: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keys rows by session id so Compose can track each row across list changes; duplicate ids
        // make the lazy list throw.
        lazyColumn.items(validSessions.size, key = { validSessions[it].id }) { index ->
            val session = validSessions[index]
            TextButton(
                onClick = {
                    showCompressionPicker.value = false
                    viewModel.openToolDialog(ActiveToolDialog.COMPRESSION, session)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(session.title, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
