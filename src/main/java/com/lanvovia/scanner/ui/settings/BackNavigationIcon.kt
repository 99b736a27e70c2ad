package com.lanvovia.scanner.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

/**
 * Back-arrow slot of the settings top bar. It wraps onNavigateBack in an IconButton whose icon
 * content is a shared lambda that captures nothing.
 */
@Suppress("AvoidSingleLineLambda")
internal class BackNavigationIcon(private val onNavigateBack: () -> Unit) :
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
            "C94@4075L324:SettingsScreen.kt#v7bezu",
        )
        // Recompose unless the inputs are unchanged and the composer allows skipping.
        if ((p1 and 11 != 2) or !p0.skipping) {
            // This trace key equals the composableLambda key in SettingsTopBar; every
            // traceEventStart needs its matching traceEventEnd.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -1403090023,
                    p1,
                    -1,
                    "com.lanvovia.scanner.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:94)",
                )
            }
            IconButton(
                onClick = onNavigateBack,
                content = `ComposableSingletons$SettingsScreenKt`.`lambda-2`,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            p0.skipToGroupEnd()
        }
    }
}
