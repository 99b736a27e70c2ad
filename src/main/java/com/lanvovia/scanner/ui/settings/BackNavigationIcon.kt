package com.lanvovia.scanner.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back-arrow slot of the settings top bar. It wraps onNavigateBack in an IconButton whose icon
 * content is SettingsBackIcon.
 */
internal class BackNavigationIcon(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = { SettingsBackIcon() },
        )
    }
}
