package com.lanvovia.scanner.ui.settings

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import com.lanvovia.scanner.ui.theme.CardWhite
import kotlin.jvm.internal.Lambda

/**
 * Content of the settings top bar. onNavigateBack is handed to BackNavigationIcon unchanged.
 */
@Suppress("AvoidSingleLineLambda")
internal class SettingsTopBar(private val onNavigateBack: () -> Unit) :
    Lambda<Unit>(
        2,
    ),
    Function2<Composer, Int, Unit> {
    override fun invoke(
        p0: Composer,
        p1: Int,
    ) {
        androidx.compose.runtime.sourceInformation(
            p0,
            "C102@4471L11,103@4590L43,84@3692L959:SettingsScreen.kt#v7bezu",
        )
        // Recompose unless the inputs are unchanged and the composer allows skipping.
        if ((p1 and 11 != 2) or !p0.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    782891219,
                    p1,
                    -1,
                    "com.lanvovia.scanner.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:84)",
                )
            }
            // The navigation icon is wrapped under the same key that BackNavigationIcon traces
            // with, so keep the two in step. Insets cover only the top and the sides, so the bar
            // never pads for the bottom edge.
            TopAppBar(
                title = `ComposableSingletons$SettingsScreenKt`.`lambda-1`,
                navigationIcon =
                    composableLambda(
                        p0,
                        -1403090023,
                        true,
                        BackNavigationIcon(onNavigateBack),
                    ) as @Composable () -> Unit,
                windowInsets =
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                    ),
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = CardWhite,
                    ),
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // When skipping, jump past the whole group so the slot table stays aligned with the
            // content that was not re-run.
            p0.skipToGroupEnd()
        }
    }
}
