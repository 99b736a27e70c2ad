/*
 * Button label that reads the shared verifying flag on each recomposition, so its text switches
 * while a license check runs.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActivateButtonLabel(
    private val isPlayStore: Boolean,
    private val isVerifying: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val label =
            when {
                isVerifying.value -> "Verifying..."
                isPlayStore -> "Activate Pro Key"
                else -> "Activate Key"
            }
        Text(label)
    }
}
