/*
 * A second no-argument callback with the same effect: setting the shared showUpgradeDialog flag to
 * true.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("AvoidSingleLineLambda")
internal class ShowUpgradeDialogSecondaryAction(private val showUpgradeDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUpgradeDialog.value = true
    }
}
