/*
 * Composes the text label of a button laid out in a row, showing a plan-details text when the
 * license is pro and a priced upgrade offer otherwise. The class is a three-argument function
 * taking the RowScope, the Composer and a change bitmask, so it can be passed where row content is
 * expected. It wraps the Text in source-information and optional trace calls, and skips the work
 * when the composer allows skipping.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.license.LicenseInfo
import kotlin.jvm.internal.Lambda

@Suppress("AvoidSingleLineLambda")
internal class UpgradeButtonLabel(private val licenseState: State<LicenseInfo>) :
    Lambda<Unit>(
        3,
    ),
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        androidx.compose.runtime.sourceInformation(
            composer,
            "C172@8008L317:SettingsScreen.kt#v7bezu",
        )
        // Recompose unless the inputs are unchanged and the composer allows skipping.
        if ((changed and 81 != 16) or !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -382734509,
                    changed,
                    -1,
                    "com.lanvovia.scanner.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:172)",
                )
            }
            // Reading licenseState.value here recomposes this label whenever the license changes,
            // so the text switches as soon as isPro does.
            Text(
                text =
                    if (licenseState.value.isPro) {
                        "View Plan Details"
                    } else {
                        "Upgrade to Pro — \$5.99 USD"
                    },
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
