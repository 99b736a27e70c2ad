package com.lanvovia.scanner.ui.dialogs

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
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
    private val reason: String?,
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
     * Lets the instance be called like a composable function. Values that are not MutableState are
     * fixed at construction, so changing them takes a new instance.
     */
    @Composable
    operator fun invoke() {
        // Order matters: heightIn caps the box at availableHeight first, then imePadding takes the
        // keyboard inset out of that capped height. The 20.dp side padding keeps a margin even on
        // narrow screens.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = availableHeight)
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn comes before fillMaxWidth, so the card fills the row but stops at 480.dp. In
            // a 600.dp box, 560.dp is left after padding and the card is 480.dp, centered. Dark
            // theme borders with outlineVariant, light with outline.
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
                // Every argument is forwarded as received; this class only adds the framed card
                // around the body.
                UpgradeProDialogBody(
                    activationOnly = activationOnly,
                    showPlanDetails = showPlanDetails,
                    onDismiss = onDismiss,
                    colors = colors,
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
                )
            }
        }
    }
}
