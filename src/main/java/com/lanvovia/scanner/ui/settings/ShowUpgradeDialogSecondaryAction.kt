package com.lanvovia.scanner.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Behaves like ShowUpgradeDialogAction: it only ever sets the given flag to true.
 */
@Suppress("AvoidSingleLineLambda")
internal class ShowUpgradeDialogSecondaryAction(private val showUpgradeDialog: MutableState<Boolean>) :
    Lambda<Unit>(
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        showUpgradeDialog.value = true
    }
}
