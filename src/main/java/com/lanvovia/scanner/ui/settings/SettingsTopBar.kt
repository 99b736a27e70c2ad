/*
 * Builds the settings screen's top app bar: the SettingsTitle text, a back button made by building
 * a BackNavigationIcon around onNavigateBack and invoking it, and a CardWhite container.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.lanvovia.scanner.ui.theme.CardWhite

/**
 * Invoking an instance composes the bar, so it must be called from composable code; onNavigateBack
 * runs when the back button is clicked.
 */
internal class SettingsTopBar(private val onNavigateBack: () -> Unit) {
    /**
     * The opt-in is required because Material 3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Insets cover only the top and the sides, so the bar never pads for the bottom edge.
        TopAppBar(
            title = { SettingsTitle() },
            navigationIcon = { BackNavigationIcon(onNavigateBack)() },
            windowInsets =
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                ),
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = CardWhite,
                ),
        )
    }
}
