/*
 * Renders the upgrade and license activation card shown as a dialog body. The class takes every
 * input as a constructor field, most of them MutableState holders owned by the caller. Reading
 * them during composition means a write to any holder it read recomposes the card. Body() chooses
 * one of three screens in priority order: a newly shown recovery code, then an activation-success
 * banner, then the pitch with optional license key entry. The click and input actions built here
 * receive those same holders. The private composables at the end only supply fixed label text.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.R
import kotlinx.coroutines.CoroutineScope

// Centered dialog card, limited to the available height and kept above the IME.
internal class UpgradeProDialogContent(
    private val availableHeight: Dp,
    private val colors: ColorScheme,
    private val darkTheme: Boolean,
    private val activationOnly: Boolean,
    private val showPlanDetails: Boolean,
    private val onDismiss: () -> Unit,
    private val onActivated: () -> Unit,
    private val isPlayStore: Boolean?,
    private val reason: String,
    private val displayedRecoveryCode: MutableState<String?>,
    private val context: Context,
    private val activationSuccess: MutableState<Boolean>,
    private val showKeyInput: MutableState<Boolean>,
    private val licenseInput: MutableState<String>,
    private val activationError: MutableState<String?>,
    private val recoveryInput: MutableState<String>,
    private val isVerifying: MutableState<Boolean>,
    private val scope: CoroutineScope,
) {
    /**
     * The Box fills the width but caps its height at availableHeight. imePadding comes before the
     * outer padding, so the soft keyboard pushes the card up instead of covering it.
     * contentAlignment centers the Surface in what remains.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = availableHeight)
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Width is capped at 480 dp and then filled. On a phone the card spans the screen
            // minus the 20 dp side padding; on a wider screen it stays 480 dp. Dark themes get the
            // softer outlineVariant border and light themes the stronger outline.
            Surface(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                border = BorderStroke(
                    1.dp,
                    if (darkTheme) colors.outlineVariant else colors.outline,
                ),
                color = colors.surface,
            ) {
                Body()
            }
        }
    }

    @Composable
    private fun Body() {
        // Two stacked regions: a fixed header row and a scrollable body. The body uses weight(1f,
        // fill = false), so it takes only the height its content needs but never more than what is
        // left under the header. Short content therefore shrinks the card, while long content
        // scrolls within availableHeight.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Top row: logo + title + close button — fixed, never scrolls
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Decorative logo; the null contentDescription makes accessibility services skip
                // it.
                Image(
                    painter = painterResource(R.drawable.scanmatrix_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(9.dp)),
                )
                Spacer(Modifier.width(10.dp))
                // activationOnly wins over showPlanDetails, so both being true still shows
                // "Activate ScanMatrix Pro". weight(1f) gives the title the leftover width, which
                // keeps the close button at the end of the row.
                Text(
                    text = if (activationOnly) "Activate ScanMatrix Pro" else if (showPlanDetails) "ScanMatrix Pro" else "Upgrade to ScanMatrix Pro",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // 48 dp meets the minimum touch target. The tap calls onDismiss directly without
                // writing any state.
                IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                    CloseIconContent(colors)()
                }
            }

            // Scrollable body
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
            ) {
                // Copying the state into a local subscribes this scope to changes and lets the
                // compiler smart-cast it to a non-null String inside the if.
                val generatedRecoveryCode = displayedRecoveryCode.value
                if (generatedRecoveryCode != null) {
                    Text("Save your recovery code", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Keep this code and the original license key somewhere safe. Use both to restore Pro on this device after reinstalling.",
                    )
                    Text(
                        text = generatedRecoveryCode,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The action object itself is the click handler, built from the context and
                    // the code currently shown.
                    OutlinedButton(onClick = CopyRecoveryCodeAction(context, generatedRecoveryCode)) {
                        CopyRecoveryCodeLabel()
                    }
                    // Keyed on both callbacks, so the handler is rebuilt only when the caller
                    // passes new lambdas; otherwise the same instance survives recompositions.
                    val recoveryDoneClick = remember(onActivated, onDismiss) {
                        CompleteActivationAction(onActivated, onDismiss, activationSuccess)
                    }
                    Button(onClick = recoveryDoneClick, modifier = Modifier.fillMaxWidth()) {
                        DoneLabel()
                    }
                    // Early exit from the Column lambda. While a recovery code is on screen,
                    // neither the success banner nor the purchase and key entry UI is composed.
                    return@Column
                }
                // Reached only when no recovery code is displayed.
                if (activationSuccess.value) {
                    // Activation succeeded: confirmation banner and a button that finishes the dialog
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = colors.primaryContainer,
                        contentColor = colors.onPrimaryContainer,
                    ) {
                        ActivatedSurfaceContent()
                    }
                    // Unlike the recovery screen's CompleteActivationAction, this handler receives
                    // only the two callbacks and no state holder.
                    val activationSuccessClick = remember(onActivated, onDismiss) {
                        ActivateAndDismissAction(onActivated, onDismiss)
                    }
                    Button(
                        onClick = activationSuccessClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) {
                        CloseLabel()
                    }
                } else {
                    // The pitch, meaning the price line and the reason text, is hidden when the
                    // dialog is opened only for activation.
                    if (!activationOnly) {
                        // The fixed price line appears only on Play Store builds.
                        if (isPlayStore!!) {
                            Text(
                                "ONE-TIME PURCHASE • $5.99 USD LIFETIME",
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.primary,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            reason,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                    // With showPlanDetails true, the whole key section is skipped, leaving just
                    // the pitch and the perks.
                    if (!showPlanDetails) {
                        // Play Store builds only toggle the key entry; other builds show the buy button
                        if (isPlayStore!!) {
                            // remember without keys keeps one handler for this call site, bound to
                            // the showKeyInput holder from the first composition.
                            val showKeyInputClick = remember { ToggleKeyInputAction(showKeyInput) }
                            // On Play Store builds this text button stays visible whether or not
                            // the key field is open; its label is built from showKeyInput.
                            TextButton(onClick = showKeyInputClick) { with(KeyIconLabel(showKeyInput)) { invoke() } }
                        } else {
                            // Off the Play Store, the buy button, its caption and the activate-key
                            // button show only until key entry opens, after which the key field
                            // replaces them.
                            if (!showKeyInput.value) {
                                BuyProButton(colors.primary, colors.onPrimary)
                                Text(
                                    "One-time purchase for lifetime access",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                val activateProKeyClick = remember { ShowKeyInputAction(showKeyInput) }
                                ActivateProKeyButton(activateProKeyClick, colors.primary)
                            }
                        }
                        // License key entry
                        if (showKeyInput.value) {
                            // The earlier !! lets isPlayStore be smart-cast to a plain Boolean
                            // here. Only Play Store builds add this hint above the field.
                            if (isPlayStore) {
                                Text(
                                    "Enter your ScanMatrix Pro key from vendor.example:",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.onSurfaceVariant,
                                )
                            }
                            // Read into locals so the text field and the prefix check below use
                            // the same value in this composition.
                            val licenseValue = licenseInput.value
                            // The field is flagged as an error exactly while an activation error
                            // message is set.
                            val isError = activationError.value != null
                            val licenseTextFieldShape = RoundedCornerShape(12.dp)
                            // This handler receives activationError as well as licenseInput.
                            val licenseInputChange = remember { LicenseInputChangedAction(licenseInput, activationError) }
                            OutlinedTextField(
                                value = licenseValue,
                                onValueChange = licenseInputChange,
                                label = { LicenseKeyLabel() },
                                placeholder = { LicenseKeyPlaceholder() },
                                singleLine = true,
                                isError = isError,
                                modifier = Modifier.fillMaxWidth(),
                                shape = licenseTextFieldShape,
                            )
                            // The recovery field appears only when the trimmed key starts with
                            // MCH1-, ignoring case. For example, "  mch1-abcd" qualifies, but
                            // "ABCD-MCH1-" does not.
                            if (licenseValue.trim().startsWith("MCH1-", ignoreCase = true)) {
                                val recoveryValue = recoveryInput.value
                                // Hiding this field writes nothing to recoveryInput, so text typed
                                // earlier stays in the holder.
                                val recoveryInputChange = remember { RecoveryInputChangedAction(recoveryInput) }
                                OutlinedTextField(
                                    value = recoveryValue,
                                    onValueChange = recoveryInputChange,
                                    label = { RecoveryCodeLabel() },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // When an error is set, it is shown under the inputs in the theme's
                            // error color.
                            val errorText = activationError.value
                            if (errorText != null) {
                                Text(
                                    errorText,
                                    color = colors.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Reading isVerifying here subscribes this scope. The button is
                            // disabled while the value is true and re-enabled when it turns false.
                            val verifyingState = isVerifying.value
                            val activateButtonShape = RoundedCornerShape(12.dp)
                            // It receives the inputs plus the holders that drive the other
                            // screens. A non-null displayedRecoveryCode switches Body() to the
                            // recovery-code screen, and a true activationSuccess switches it to
                            // the banner.
                            val activateClick = ActivateLicenseAction(
                                scope = scope,
                                context = context,
                                onActivated = onActivated,
                                isVerifying = isVerifying,
                                activationError = activationError,
                                licenseInput = licenseInput,
                                recoveryInput = recoveryInput,
                                activationSuccess = activationSuccess,
                                displayedRecoveryCode = displayedRecoveryCode,
                            )
                            Button(
                                onClick = activateClick,
                                enabled = !verifyingState,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                shape = activateButtonShape,
                            ) { with(ActivateButtonLabel(isPlayStore, isVerifying)) { invoke() } }
                        }
                    }
                    // The perks list closes the pitch and is left out in activation-only mode.
                    if (!activationOnly) {
                        ProPerks()
                    }
                }
            }
        }
    }
}

/**
 * Button label on the recovery-code screen.
 */
@Composable
private fun CopyRecoveryCodeLabel() { Text("Copy Recovery Code") }

/**
 * Label for the button that finishes the recovery-code screen.
 */
@Composable
private fun DoneLabel() { Text("Done") }

/**
 * Label for the button under the activation-success banner.
 */
@Composable
private fun CloseLabel() { Text("Close") }

/**
 * Banner text, padded 12 dp so it sits inside the rounded container.
 */
@Composable
private fun ActivatedSurfaceContent() {
    Text("ScanMatrix Pro is active on this device.", modifier = Modifier.padding(12.dp))
}

/**
 * Floating label of the license key field.
 */
@Composable
private fun LicenseKeyLabel() { Text("License Key") }

/**
 * Hint shown in the empty license key field.
 */
@Composable
private fun LicenseKeyPlaceholder() { Text("Paste your license key") }

/**
 * Floating label of the recovery code field.
 */
@Composable
private fun RecoveryCodeLabel() { Text("Recovery Code") }
