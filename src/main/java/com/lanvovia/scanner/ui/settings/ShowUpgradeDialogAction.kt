package com.lanvovia.scanner.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * This only ever sets the flag to true, so repeated clicks are harmless.
 */
@Suppress("AvoidSingleLineLambda")
internal class ShowUpgradeDialogAction(private val showUpgradeDialog: MutableState<Boolean>) :
    Lambda<Unit>(
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        showUpgradeDialog.value = true
    }
}
