/*
 * Button label that reads showKeyInput on each recomposition and offers to hide or reveal the key
 * entry to match it.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyInputToggleLabel(
    private val showKeyInput: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The text flips with the same flag that ToggleKeyInputAction inverts.
        Text(
            if (showKeyInput.value) {
                "Hide Key Activation"
            } else {
                "Have a Pro License Key? Enter Key"
            },
        )
    }
}
