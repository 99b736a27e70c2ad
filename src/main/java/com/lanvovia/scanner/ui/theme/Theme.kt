/*
 * Defines a light and a dark Material 3 color scheme and a theme wrapper that applies the light
 * one. CleanRoomScannerTheme first asks ConfigureSystemBars for dark system bar icons, then wraps
 * its content in MaterialTheme with the light scheme and the shared Typography.
 * ConfigureSystemBars writes its flag to the host window inside a SideEffect, so the change is
 * made only after a composition has been applied, and again on every later recomposition.
 */
package com.lanvovia.scanner.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Material 3 color scheme for VeloScan light theme
private val VeloScanLightColorScheme =
    lightColorScheme(
        primary = VeloTealPrimary,
        onPrimary = CardWhite,
        primaryContainer = VeloContainerSoft,
        onPrimaryContainer = VeloTealDark,

        secondary = VeloMintAccent,
        onSecondary = CardWhite,

        background = SurfaceBackground,
        onBackground = TextCharcoal,
        surface = CardWhite,
        onSurface = TextCharcoal,
        surfaceVariant = SurfaceBackground,
        onSurfaceVariant = TextSlateMuted,

        error = Rose500,
        onError = CardWhite,
        outline = BorderSubtle,
    )

// Material 3 color scheme for Scan Matrix dark theme
val ScanMatrixDarkColorScheme =
    darkColorScheme(
        primary = VeloTealLight,
        onPrimary = Slate950,
        primaryContainer = Slate700,
        onPrimaryContainer = Slate100,

        background = Slate900,
        onBackground = Slate100,
        surface = Slate800,
        onSurface = Slate100,
        surfaceVariant = Slate700,
        onSurfaceVariant = Slate200,

        outline = Slate400,
        outlineVariant = Slate600,
    )

/**
 * VeloScan Dynamic Status Bar color configuration
 * and navigation button color dynamic configuration.
 */
@Composable
fun ConfigureSystemBars(darkIcons: Boolean) {
    val view = LocalView.current
    // Preview and layout-editor rendering reports edit mode, and there is no real window to style,
    // so the whole effect is skipped.
    if (!view.isInEditMode) {
        SideEffect {
            // The window is reached through the view's context; if that context is not an
            // Activity, the effect returns without touching the bars.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // A "light appearance" means dark icons, so passing true gives dark status and
            // navigation icons that stay readable on light backgrounds.
            controller.isAppearanceLightStatusBars = darkIcons
            controller.isAppearanceLightNavigationBars = darkIcons
        }
    }
}

/**
 * The bar setting and the color scheme are chosen independently, so light backgrounds and dark
 * icons must be kept in step by hand if either changes.
 */
@Composable
fun CleanRoomScannerTheme(content: @Composable () -> Unit) {
    // Backgrounds are white → dark system icons
    ConfigureSystemBars(darkIcons = true)
    // Enforce Scan Matrix Light theme
    MaterialTheme(colorScheme = VeloScanLightColorScheme, typography = Typography, content = content)
}
