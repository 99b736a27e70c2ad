package com.lanvovia.scanner.ui.dialogs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvovia.scanner.BuildConfig
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.ui.theme.ScanMatrixDarkColorScheme

/**
 * A modal upgrade and license dialog. `reason` is shown unless the dialog is on key entry only.
 * `onActivated` runs after a successful activation, and `onDismiss` runs after it as well as on
 * every close.
 */
@Composable
fun UpgradeProDialog(
    reason: String = "The free document library is full",
    onDismiss: () -> Unit,
    onActivated: () -> Unit = {},
    startWithKeyInput: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A build-time constant, so every branch keyed on it is fixed for the lifetime of the install.
    val isPlayStore = BuildConfig.IS_PLAY_STORE
    // Collected as state, so this composable recomposes when activation changes the license.
    val licenseInfo by LicenseManager.licenseState.collectAsState()
    // On Play Store builds this is false whatever the stored license says. The plan details are
    // therefore reachable only on other builds.
    val isPro = !isPlayStore && licenseInfo.isPro
    // Plain `remember`: input survives recomposition but is lost when the dialog leaves
    // composition.
    val licenseInput = remember { mutableStateOf("") }
    val recoveryInput = remember { mutableStateOf("") }
    // Seeded once, from the license state at first composition. Because `remember` has no key,
    // later emissions of `licenseState` do not update it. Only a successful managed activation
    // changes it.
    val displayedRecoveryCode = remember { mutableStateOf(licenseInfo.recoveryCode) }

    // Play Store builds always open on key entry. Other builds open on key entry only when the
    // caller passes `startWithKeyInput`.
    val showKeyInput = remember { mutableStateOf(isPlayStore || startWithKeyInput) }
    // The activate button is disabled while this is set, so only one verification request runs
    // at a time.
    val isVerifying = remember { mutableStateOf(false) }
    // Null means no error. Editing the key clears it.
    val activationError = remember { mutableStateOf<String?>(null) }
    // Once set, the confirmation view stays until the dialog closes.
    val activationSuccess = remember { mutableStateOf(false) }
    // Recomputed on every recomposition. On a non-Play build, tapping "Activate Pro Key" sets
    // `showKeyInput`, which also turns this on. The title then becomes "Activate ScanMatrix Pro"
    // and the price, reason and perks are hidden. Play Store builds never set it.
    val activationOnly = showKeyInput.value && !isPlayStore

    // In dark mode the app's dark scheme is used. Otherwise the surrounding theme's scheme is
    // used.
    val dialogColors = if (isSystemInDarkTheme()) ScanMatrixDarkColorScheme else MaterialTheme.colorScheme
    val insets = WindowInsets.safeDrawing.asPaddingValues()
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    // Usable height is the screen height minus the safe-drawing top and bottom insets. For
    // example, 800dp with a 24dp top inset and a 48dp bottom inset gives 728dp. The floor at zero
    // keeps a negative bound out of `heightIn`.
    val maxDialogHeight = (
        screenHeightDp -
            insets.calculateTopPadding() -
            insets.calculateBottomPadding()
        ).coerceAtLeast(0.dp)

    // The platform default width is turned off so that the card's own width limits decide the
    // dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Re-providing the theme makes children that read `MaterialTheme.colorScheme` directly,
        // such as `ProPerks`, use the dialog's scheme.
        MaterialTheme(colorScheme = dialogColors) {
            UpgradeProDialogContent(
                availableHeight = maxDialogHeight,
                colors = dialogColors,
                darkTheme = isSystemInDarkTheme(),
                activationOnly = activationOnly,
                showPlanDetails = isPro,
                onDismiss = onDismiss,
                onActivated = onActivated,
                isPlayStore = isPlayStore,
                reason = reason,
                displayedRecoveryCode = displayedRecoveryCode,
                context = context,
                activationSuccess = activationSuccess,
                showKeyInput = showKeyInput,
                licenseInput = licenseInput,
                activationError = activationError,
                recoveryInput = recoveryInput,
                isVerifying = isVerifying,
                scope = scope,
            )()
        }
    }

}

@Composable
fun BuyProButton(
    containerColor: Color,
    contentColor: Color
) {
    // Emits nothing on Play Store builds. Callers can place the button without checking the build
    // flag themselves.
    if (BuildConfig.IS_PLAY_STORE) return

    val context = LocalContext.current

    // The checkout link opens externally. Nothing here tracks payment or changes the license
    // state.
    Button(
        onClick = {
            val paymentLink = "https://whop.com/checkout/plan_PLACEHOLDER/"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // The selector limits resolution to browser apps. The checkout URI is still
                // delivered as the intent's data. With no browser installed, `startActivity`
                // throws `ActivityNotFoundException`, which the catch below turns into a toast.
                selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            }
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "Install a web browser to open checkout.",
                    Toast.LENGTH_LONG
                ).show()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        )
    ) {
        Text("Upgrade to Pro")
    }
}

/**
 * The label depends only on the build flag. The caller supplies the action and the color.
 */
@Composable
fun ActivateProKeyButton(
    onClick: () -> Unit,
    contentColor: Color
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = contentColor)
    ) {
        Text(if (BuildConfig.IS_PLAY_STORE) "Activate Pro" else "Activate Pro Key")
    }
}

/**
 * A fixed list of display strings. The free-tier count in the first row is text only, and nothing
 * here reads a real limit.
 */
@Composable
internal fun ProPerks() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ProPerkRow(
            title = "Unlimited Scans",
            description = "Free Starter supports up to 3 active documents"
        )
        ProPerkRow(
            title = "Continuous Fast Batch",
            description = "Hands-free auto-shutter as you flip stacks of pages"
        )
        ProPerkRow(
            title = "On-Device AI Assistant",
            description = "Instant executive summaries and action item checklists"
        )
        ProPerkRow(
            title = "Studio eSign & Watermark",
            description = "Signature stamping and customizable watermarks"
        )
        ProPerkRow(
            title = "PDF Merge & Split Tools",
            description = "Consolidate or extract pages"
        )
        ProPerkRow(
            title = "AES Password & PIN Vault",
            description = "Lock sensitive paperwork behind hardware security"
        )
    }
}

/**
 * Top alignment keeps the check icon level with the title when the description wraps onto several
 * lines.
 */
@Composable
private fun ProPerkRow(
    title: String,
    description: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
