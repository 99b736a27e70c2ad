/*
 * A no-argument callback that sets the shared showUpgradeDialog flag to true.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.runtime.MutableState

@Suppress("AvoidSingleLineLambda")
internal class ShowUpgradeDialogAction(private val showUpgradeDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUpgradeDialog.value = true
    }
}
