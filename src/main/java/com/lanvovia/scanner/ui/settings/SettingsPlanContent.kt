/*
 * Renders the settings card for the current license plan, reading licenseState during composition
 * to pick the badge, description and actions. The layout branches first on isPro and then on
 * BuildConfig.IS_PLAY_STORE. Play Store builds show one full-width button. Other builds show a
 * recovery-code link, a buy-and-activate pair, or no action. The actions shown here open the
 * upgrade dialog only by setting showUpgradeDialog to true, so the caller must own that state and
 * display the dialog.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.BuildConfig
import com.lanvovia.scanner.data.license.LicenseInfo
import com.lanvovia.scanner.ui.dialogs.ActivateProKeyButton
import com.lanvovia.scanner.ui.dialogs.BuyProButton
import com.lanvovia.scanner.ui.theme.TextSlateMuted
import com.lanvovia.scanner.ui.theme.VeloContainerSoft
import com.lanvovia.scanner.ui.theme.VeloTealDark
import com.lanvovia.scanner.ui.theme.VeloTealPrimary

/**
 * The parameters are State and MutableState, not plain values, so reads of licenseState.value here
 * recompose the card when the license changes, and click handlers can write the dialog flag back
 * to the caller.
 */
@Composable
internal fun SettingsPlanContent(
    licenseState: State<LicenseInfo>,
    showUpgradeDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pro licenses get an amber pill with amber text; all others get the soft container
            // color with dark teal text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (licenseState.value.isPro) Color(0xFFFEF3C7) else VeloContainerSoft)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
            text = if (licenseState.value.isPro) "★ PRO LIFETIME" else "FREE STARTER (3 SCANS)",
            color = if (licenseState.value.isPro) Color(0xFFB45309) else VeloTealDark,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The isPro check comes first, so a pro user sees the lifetime text on every build; only
        // non-pro users see wording that differs between Play Store and other builds.
        val planDesc = if (licenseState.value.isPro) {
            "Your device has lifetime Pro access unlocked with unlimited scans, batch scanning, and all PDF tools."
        } else if (BuildConfig.IS_PLAY_STORE) {
            "You are on the Free Starter plan (up to 3 active documents). Upgrade to Pro for unlimited scans and all PDF tools."
        } else {
            "Free Starter includes up to 3 active documents. A one-time Pro purchase unlocks unlimited scans and all PDF tools for life."
        }
        Text(
            planDesc,
            color = TextSlateMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        
        if (BuildConfig.IS_PLAY_STORE) {
            Spacer(modifier = Modifier.height(14.dp))
            // The onClick ignores isPro, so on Play Store builds tapping "Pro License Active"
            // still opens the upgrade dialog.
            Button(
                onClick = { showUpgradeDialog.value = true },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (licenseState.value.isPro) Color(0xFF059669) else VeloTealPrimary)
            ) {
                Text(
                    text = if (licenseState.value.isPro) "Pro License Active" else "Unlock Pro — One-Time Purchase",
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        } else {
            // A recovery code wins over isPro, so a non-pro license with a code shows only this
            // link. A pro license without a code matches neither branch and shows no action.
            if (licenseState.value.recoveryCode != null) {
                TextButton(
                    onClick = { showUpgradeDialog.value = true }
                ) {
                    Text(
                        text = "View My Recovery Code",
                        color = VeloTealDark,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            } else if (!licenseState.value.isPro) {
                Spacer(modifier = Modifier.height(14.dp))
                // No click callback is passed from here; only the activate button below routes
                // through showUpgradeDialog.
                BuyProButton(
                    containerColor = VeloTealPrimary,
                    contentColor = Color.White
                )
                Spacer(modifier = Modifier.height(8.dp))
                ActivateProKeyButton(
                    onClick = { showUpgradeDialog.value = true },
                    contentColor = VeloTealDark
                )
            }
        }
    }
}
