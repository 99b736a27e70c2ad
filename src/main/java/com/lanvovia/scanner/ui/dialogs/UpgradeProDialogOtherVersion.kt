// Another version's body of UpgradeProDialog (info view, key entry, and a Pro management card with
// re-link and deactivation). It calls LicenseManager.activateKeyResult, recoverActivationResult and
// clearLicense, which the licence manager doesn't have; the dialog that opens is the one in
// UpgradeProDialog.kt. Nothing calls this, so it stays out of the build (see the pom's list).
package com.lanvovia.scanner.ui.dialogs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvovia.scanner.BuildConfig
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.ui.theme.ScanMatrixDarkColorScheme
import kotlinx.coroutines.launch

/**
 * Shows one of three views in a dialog: an info view with perks and pricing, a card for entering a
 * key, or, for an active licence, a card to re-link, refresh or deactivate it. reason is shown in
 * the info text. After any successful activation or recovery, onActivated runs and then onDismiss.
 * startWithKeyInput opens the dialog on key entry instead of the info view.
 */
@Composable
fun UpgradeProDialog(
    reason: String = "The free document library is full",
    onDismiss: () -> Unit,
    onActivated: () -> Unit = {},
    startWithKeyInput: Boolean = false
) {
    // context is passed to every LicenseManager call and to the success Toast. It must come from
    // the composition because the click handlers cannot read composition locals themselves.
    val context = LocalContext.current
    // The three verification paths launch on this scope. It is tied to this composition, so if the
    // dialog leaves composition during a check, the coroutine is cancelled and its delay,
    // onActivated and onDismiss never run.
    val scope = rememberCoroutineScope()
    val isPlayStore = BuildConfig.IS_PLAY_STORE
    // Collected as Compose state, so any change to the licence state recomposes the dialog and can
    // move it between the info, key and management views.
    val licenseInfo by LicenseManager.licenseState.collectAsState()
    // isPro is false on every Play build, whatever the licence says, so the management card
    // further down can only appear on other builds.
    val isPro = !isPlayStore && licenseInfo.isPro
    // Key entry and recovery each have their own field. Typing in one never changes the other, but
    // both share activationError.
    var licenseInput by remember { mutableStateOf("") }
    var recoveryInput by remember { mutableStateOf("") }
    // remember has no key here, so this holds the recovery code from the first composition only.
    // Later licence state changes do not refresh it. Only a successful re-link and the deactivate
    // button write to it.
    var displayedRecoveryCode by remember { mutableStateOf(licenseInfo.recoveryCode) }

    // Play builds always open on key entry. Other builds open there only when startWithKeyInput is
    // true. The Activate button sets this to true and the Back button sets it to false.
    var showKeyInput by remember { mutableStateOf(isPlayStore || startWithKeyInput) }
    // One flag covers all three verification paths. While it is true, every submit button is
    // disabled and shows a spinner, so two checks cannot run at once.
    var isVerifying by remember { mutableStateOf(false) }
    // Null hides the error text. Editing either field clears it, and so does starting a new check
    // or pressing Back.
    var activationError by remember { mutableStateOf<String?>(null) }
    // Set only after a result reports success. In the key card it swaps the input controls for the
    // confirmation view until the dialog closes.
    var activationSuccess by remember { mutableStateOf(false) }
    // Recomputed on every recomposition. Example: a non-Play build with startWithKeyInput = true
    // gives showKeyInput = true and activationOnly = true, while a Play build gives false even
    // though showKeyInput starts true. It picks the "Activate Pro" title and the footer that has
    // only a Close button.
    val activationOnly = showKeyInput && !isPlayStore

    // In dark mode the dialog always uses ScanMatrixDarkColorScheme; otherwise it uses the
    // surrounding theme's scheme.
    val dialogColors = if (isSystemInDarkTheme()) ScanMatrixDarkColorScheme else MaterialTheme.colorScheme
    // These insets feed maxDialogHeight below, so the dialog stays clear of the status bar,
    // navigation bar and cutouts.
    val insets = WindowInsets.safeDrawing.asPaddingValues()
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    // Screen height minus the top and bottom safe-drawing insets. Example: an 800dp screen with
    // 24dp top and 48dp bottom gives 728dp. The coerceAtLeast keeps it from going below zero if
    // the insets exceed the screen height.
    val maxDialogHeight = (
        screenHeightDp -
            insets.calculateTopPadding() -
            insets.calculateBottomPadding()
        ).coerceAtLeast(0.dp)

    // usePlatformDefaultWidth is false so the 0.9 width fraction on the Box sets the width rather
    // than the platform's narrower default. Back presses and outside taps call onDismiss directly,
    // even while a check is running.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The same scheme is used both for the MaterialTheme below and for explicit colours
        // throughout the content.
        val colorScheme = dialogColors

        // Re-applying MaterialTheme means default colours inside the dialog, such as Text and
        // Button colours, come from dialogColors, not the caller's theme.
        MaterialTheme(colorScheme = colorScheme) {
            // Height is capped at maxDialogHeight. The inner Column scrolls, so content taller
            // than the cap scrolls instead of being clipped.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .heightIn(max = maxDialogHeight)
                    .background(
                        color = colorScheme.surface,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .padding(24.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Header Icon & Title
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = colorScheme.primary
                    )

                    // The first matching case wins. Examples: a non-Play build in key entry shows
                    // "Activate Pro". A Play build shows "Pro Available". A non-Play Pro user on
                    // the info view shows "Pro Active". A non-Play free user on the info view
                    // shows the unlock title.
                    Text(
                        text = when {
                            activationOnly -> "Activate Pro"
                            isPlayStore -> if (isPro) "Pro Customer" else "Pro Available"
                            showKeyInput -> "Enter License Key"
                            isPro -> "Pro Active"
                            else -> "Unlock CleanRoom Pro"
                        },
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = colorScheme.onSurface,
                        textAlign = TextAlign.Center
                    )

                    // This is a three-way split. Not in key entry gives the info view. Key entry
                    // with Pro on a non-Play build gives the management card. Every other key
                    // entry case gives the key card. A non-Play Pro user on the info view still
                    // sees it, just without pricing.
                    if (!showKeyInput) {
                        // Dynamic Reason Context
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = colorScheme.errorContainer.copy(alpha = 0.55f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .padding(12.dp)
                        ) {
                            // reason is followed by ". ", so the default reads "The free document
                            // library is full. Keep…". A reason that already ends with a full stop
                            // would show two.
                            Text(
                                text = if (isPlayStore) {
                                    "CleanRoom Pro already includes unlimited local scans, exports, sharing, and beta access on every Android device you use."
                                } else {
                                    "$reason. Keep archiving paperwork with Pro's unlimited document workspace."
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = colorScheme.onErrorContainer,
                                textAlign = TextAlign.Center
                            )
                        }

                        // Benefits List
                        ProPerks()

                        // Pricing Box for Free users
                        if (!isPro) {
                            // Pricing appears only for users without Pro. Because isPro is forced
                            // false on Play builds, every Play build shows it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        color = colorScheme.secondaryContainer,
                                        shape = RoundedCornerShape(12.dp)
                                    )
                                    .padding(12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = if (isPlayStore) {
                                        "Buy once: $9.99 USD. Google Play charges 9.99 USD/EUR and uses local billing pricing where available."
                                    } else {
                                        "One-Time Purchase: $9.99 USD / €9.99 EUR for lifetime product updates"
                                    },
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = colorScheme.onSecondaryContainer,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    } else if (isPro && !isPlayStore) {
                        // The management card is reachable only when showKeyInput is true, isPro
                        // is true and the build is not Play, which means the user opened key entry
                        // while already licensed.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateContentSize(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1FAA59).copy(alpha = 0.15f)),
                            border = BorderStroke(1.dp, Color(0xFF1FAA59))
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = Color(0xFF1FAA59),
                                    modifier = Modifier.size(42.dp)
                                )

                                Text(
                                    text = "Pro is Active",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF1FAA59)
                                )

                                Text(
                                    text = "Your CleanRoom Pro license is active on this device! ✨",
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center
                                )

                                Text(
                                    text = "Management & Support",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = colorScheme.primary
                                )

                                // Input is uppercased, then anything other than letters, digits
                                // and '-' is dropped. For example, "crp-ab 12" becomes "CRP-AB12".
                                // Any edit also clears a shown error.
                                OutlinedTextField(
                                    value = recoveryInput,
                                    onValueChange = {
                                        recoveryInput = it.uppercase().filter { char ->
                                            char.isLetterOrDigit() || char == '-'
                                        }
                                        activationError = null
                                    },
                                    label = { Text("Recovery Code") },
                                    placeholder = { Text("CRP-XXXX-XXXX-XXXX") },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    shape = RoundedCornerShape(12.dp)
                                )

                                // The !! is needed because a delegated local var cannot be
                                // smart-cast after the null check. An error takes precedence over
                                // the success line, so only one of the two is shown.
                                if (activationError != null) {
                                    Text(
                                        text = activationError!!,
                                        color = colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                } else if (activationSuccess) {
                                    // Shown only while activationSuccess is true and no error is
                                    // set, which lasts from a successful result until the dialog
                                    // is dismissed.
                                    Text(
                                        text = "Code verified successfully",
                                        color = Color(0xFF1FAA59),
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                }

                                // Re-link trims and uppercases the code. A blank code sets an
                                // error and returns without calling LicenseManager. Otherwise it
                                // clears both flags, marks verification as running and launches
                                // the recovery call. The enabled condition below already blocks
                                // clicks while a check is running or the field is blank.
                                Button(
                                    onClick = {
                                        val code = recoveryInput.trim().uppercase()
                                        if (code.isEmpty()) {
                                            activationError = "Enter your recovery code first."
                                            return@Button
                                        }

                                        activationError = null
                                        activationSuccess = false
                                        isVerifying = true

                                        scope.launch {
                                            // The result's success decides the branch, and its
                                            // message goes either to the Toast or to the error
                                            // line.
                                            val result = com.lanvovia.scanner.data.license.LicenseManager.recoverActivationResult(context, code)
                                            // isVerifying is reset before branching, so the button
                                            // and the Refresh action come back on both success and
                                            // failure.
                                            isVerifying = false

                                            if (result.success) {
                                                activationSuccess = true
                                                // On success, the entered code becomes the displayed
                                                // code, so the Refresh button appears and reuses it
                                                // without retyping.
                                                displayedRecoveryCode = code
                                                recoveryInput = ""
                                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                                // The 1.5 second pause keeps the success text and
                                                // Toast visible before closing. onActivated runs
                                                // before onDismiss, so callers see the activation
                                                // before the dialog goes away.
                                                kotlinx.coroutines.delay(1500)
                                                onActivated()
                                                onDismiss()
                                            } else {
                                                // On failure, recoveryInput is kept so the user can
                                                // correct it. The next edit clears this message.
                                                activationError = result.message
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                    enabled = recoveryInput.isNotBlank() && !isVerifying
                                ) {
                                    // While verifying, the spinner replaces the label and takes
                                    // the button's current content colour. The button is disabled
                                    // during that time.
                                    if (isVerifying) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            strokeWidth = 2.dp,
                                            color = LocalContentColor.current
                                        )
                                    } else {
                                        Text("Re-Link License")
                                    }
                                }

                                // Refresh is offered only when a recovery code is known, either
                                // from the licence state at first composition or from a successful
                                // re-link.
                                if (displayedRecoveryCode.isNotBlank()) {
                                    TextButton(
                                        onClick = {
                                            val code = displayedRecoveryCode.trim().uppercase()
                                            if (code.isEmpty()) {
                                                activationError = "Refresh did not return a recovery code."
                                                return@TextButton
                                            }

                                            activationError = null
                                            activationSuccess = false
                                            isVerifying = true

                                            scope.launch {
                                                // This is the same recovery call as re-link, but it
                                                // sends the displayed code. Unlike re-link, success
                                                // leaves displayedRecoveryCode and recoveryInput
                                                // unchanged.
                                                val result = com.lanvovia.scanner.data.license.LicenseManager.recoverActivationResult(context, code)
                                                isVerifying = false

                                                if (result.success) {
                                                    activationSuccess = true
                                                    activationError = null
                                                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                                    kotlinx.coroutines.delay(1500)
                                                    onActivated()
                                                    onDismiss()
                                                } else {
                                                    activationError = result.message
                                                }
                                            }
                                        },
                                        enabled = !isVerifying
                                    ) {
                                        Text("Refresh on this device")
                                    }
                                }

                                // Deactivation calls clearLicense straight from the click handler,
                                // outside scope and without touching isVerifying. It then resets
                                // every local field, including the displayed recovery code, and
                                // closes the dialog.
                                Button(
                                    onClick = {
                                        LicenseManager.clearLicense(context)
                                        activationSuccess = false
                                        activationError = null
                                        licenseInput = ""
                                        recoveryInput = ""
                                        displayedRecoveryCode = ""
                                        onDismiss()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = colorScheme.error,
                                        contentColor = colorScheme.onError
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Text("Deactivate Pro on this Device")
                                }
                            }
                        }
                    } else {
                        // The key card is used by every Play build in key entry and by non-Pro
                        // users on other builds. Placeholder and help text switch on isPlayStore.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateContentSize(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1FAA59).copy(alpha = 0.15f)),
                            border = BorderStroke(1.dp, Color(0xFF1FAA59))
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Before success, this shows the prompt, the key field and the
                                // submit button. After success, the confirmation view replaces
                                // them until the delayed onDismiss closes the dialog.
                                if (!activationSuccess) {
                                    Text(
                                        text = if (isPlayStore) "Enter key from your email" else "Enter your purchase access code",
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        color = colorScheme.onSurface
                                    )
                                    // Only the wording differs between Play and other builds here.
                                    // The activation call itself is the same for both.
                                    Text(
                                        text = if (isPlayStore) {
                                            "Use the activation code sent after you bought CleanRoom Pro. Google Play renewal is handled by Google Play."
                                        } else {
                                            "Paste the key sent to your inbox by the purchase app flow to activate Pro. You can enter the raw key or the formatted key (e.g., ANDPRO-12345-ABCDE)."
                                        },
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center
                                    )

                                    // Key text field
                                    OutlinedTextField(
                                        value = licenseInput,
                                        onValueChange = {
                                            licenseInput = it
                                            activationError = null
                                        },
                                        label = { Text("Pro Key or Recovery Code") },
                                        placeholder = { Text(if (isPlayStore) "ANDPRO-XXXXX-XXXXX" else "ANDPRO-TEST-PRO") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        isError = activationError != null,
                                        keyboardOptions = KeyboardOptions.Default.copy(
                                            imeAction = ImeAction.Done,
                                            capitalization = KeyboardCapitalization.Characters
                                        ),
                                        keyboardActions = KeyboardActions(
                                            onDone = {
                                                val key = licenseInput.trim()
                                                if (key.isEmpty()) {
                                                    // Pressing Done on the keyboard follows the same
                                                    // steps as the submit button. An empty key after
                                                    // trimming shows this error and makes no call.
                                                    activationError = "Please paste your license key."
                                                } else {
                                                    activationError = null
                                                    activationSuccess = false
                                                    isVerifying = true

                                                    scope.launch {
                                                        // The key is sent trimmed but otherwise exactly as
                                                        // typed. KeyboardCapitalization only asks the
                                                        // keyboard for capitals, unlike the recovery field,
                                                        // which uppercases and filters its value.
                                                        val result = com.lanvovia.scanner.data.license.LicenseManager.activateKeyResult(context, key)
                                                        isVerifying = false

                                                        if (result.success) {
                                                            // On success the field is emptied, so reopening key
                                                            // entry starts blank.
                                                            licenseInput = ""
                                                            activationSuccess = true
                                                            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                                            kotlinx.coroutines.delay(1500)
                                                            onActivated()
                                                            onDismiss()
                                                        } else {
                                                            // On failure the key stays in the field, and isError
                                                            // outlines it until the next edit.
                                                            activationError = result.message
                                                        }
                                                    }
                                                }
                                            }
                                        ),
                                        shape = RoundedCornerShape(12.dp)
                                    )

                                    // As in the management card, an error hides the success line.
                                    // !! is needed because the delegated state cannot be
                                    // smart-cast.
                                    if (activationError != null) {
                                        Text(
                                            text = activationError!!,
                                            color = colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center
                                        )
                                    } else if (activationSuccess) {
                                        Text(
                                            text = "Success! Activation confirmed! ✨",
                                            color = Color(0xFF1FAA59),
                                            style = MaterialTheme.typography.bodySmall,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center
                                        )
                                    }

                                    // The button is enabled only for a non-blank key while no
                                    // check is running. That blocks a second activation while the
                                    // first is in flight.
                                    Button(
                                        onClick = {
                                            val key = licenseInput.trim()
                                            if (key.isEmpty()) {
                                                activationError = "Please paste your license key."
                                                return@Button
                                            }

                                            activationError = null
                                            activationSuccess = false
                                            isVerifying = true

                                            scope.launch {
                                                // The result handling matches the Done path: on
                                                // success, clear the field, set the flag, show the
                                                // Toast, wait 1.5 s, then call onActivated and
                                                // onDismiss; on failure, show the message.
                                                val result = com.lanvovia.scanner.data.license.LicenseManager.activateKeyResult(context, key)
                                                isVerifying = false

                                                if (result.success) {
                                                    licenseInput = ""
                                                    activationSuccess = true
                                                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                                    kotlinx.coroutines.delay(1500)
                                                    onActivated()
                                                    onDismiss()
                                                } else {
                                                    activationError = result.message
                                                }
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                        enabled = licenseInput.isNotBlank() && !isVerifying
                                    ) {
                                        // The spinner sits in place of the label for as long as
                                        // isVerifying stays true.
                                        if (isVerifying) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(16.dp),
                                                strokeWidth = 2.dp,
                                                color = LocalContentColor.current
                                            )
                                        } else {
                                            Text(if (isPlayStore) "Activate Pro" else "Submit Access Code")
                                        }
                                    }
                                } else {
                                    // Activation Success confirmation view
                                    Icon(
                                        imageVector = Icons.Default.CheckCircle,
                                        contentDescription = null,
                                        tint = Color(0xFF1FAA59),
                                        modifier = Modifier.size(42.dp)
                                    )

                                    // These confirmation texts replace the input controls once
                                    // activationSuccess is set. They stay visible during the 1.5
                                    // second delay.
                                    Text(
                                        text = "Activation Confirmed!",
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF1FAA59)
                                    )

                                    Text(
                                        text = "Your Pro license is active on your private baggage ID device. Thank you! ✨",
                                        style = MaterialTheme.typography.bodySmall,
                                        textAlign = TextAlign.Center
                                    )
                                }

                                // This hint is shown only before success, so it disappears
                                // together with the input controls.
                                if (!activationSuccess) {
                                    Text(
                                        text = "Make sure to paste a key designed for the official ANDPRO product catalog.",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }

                    // Actions buttons footer
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The footer has three cases. In activation-only mode it shows just Close.
                        // A free user on the info view gets buy, activate and "Not Now". Everyone
                        // else (Play key entry, or a Pro user on the info view) gets Back, plus a
                        // note on non-Play builds.
                        if (activationOnly) {
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = colorScheme.onSurfaceVariant)
                            ) {
                                Text("Close")
                            }
                        } else if (!isPro && !showKeyInput) {
                            // Both action buttons take this dialog's colour scheme rather than
                            // reading the theme themselves.
                            BuyProButton(
                                containerColor = colorScheme.primary,
                                contentColor = colorScheme.onPrimary
                            )

                            // This switches to key entry. On non-Play builds that also makes
                            // activationOnly true, so the title becomes "Activate Pro" and the
                            // footer collapses to Close.
                            ActivateProKeyButton(
                                onClick = { showKeyInput = true },
                                contentColor = colorScheme.onSurfaceVariant
                            )

                            // Dismisses without any licence call, the same as Close and an outside
                            // tap.
                            TextButton(onClick = onDismiss) {
                                Text(
                                    text = "Not Now",
                                    color = colorScheme.onSurfaceVariant
                                )
                            }
                        } else {
                            // Back returns to the info view and clears any error, but keeps
                            // whatever was typed in the fields. On Play builds this is the only
                            // way to reach the pricing view.
                            OutlinedButton(
                                onClick = {
                                    showKeyInput = false
                                    activationError = null
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = colorScheme.onSurfaceVariant)
                            ) {
                                Text("Back")
                            }

                            // The delivery note appears only on non-Play builds, under the Back
                            // button.
                            if (!isPlayStore) {
                                Text(
                                    text = "Receive your building access key instantly via email after payment.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}

