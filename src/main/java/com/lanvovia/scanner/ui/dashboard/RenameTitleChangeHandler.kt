/*
 * Stores each edit of the rename field into the shared title state.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.runtime.MutableState

internal class RenameTitleChangeHandler(private val newRenameTitle: MutableState<String>) : (String) -> Unit {
    override fun invoke(title: String) {
        newRenameTitle.value = title
    }
}
