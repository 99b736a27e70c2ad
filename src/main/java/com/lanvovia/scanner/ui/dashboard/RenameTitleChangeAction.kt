/*
 * Copies each edited title into the shared state that RenameConfirmAction later reads.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

private class RenameTitleChangeAction(
    private val newRenameTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(title: String) {
        newRenameTitle.value = title
    }
}
