/*
 * Builds the settings list: a plan section driven by the licence manager's state, then switches,
 * sliders and chip rows bound to the view model's settings. Each control reads one field of the
 * collected settings and writes back through the matching view model update call. The upgrade
 * dialog is controlled by a local flag that the plan section can set. The dialog is drawn outside
 * the Scaffold, so it appears over the whole screen.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat
import com.lanvovia.scanner.ui.dialogs.UpgradeProDialog
import com.lanvovia.scanner.ui.theme.CardWhite
import com.lanvovia.scanner.ui.theme.TextCharcoal

/**
 * The plan card reads the licence manager's state; the preferences below it are the view model's.
 * The plan card's buttons open the upgrade dialog on key entry.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    // Recomposes whenever the view model emits a new settings value.
    val settings by viewModel.settings.collectAsState()
    // Kept as a State object rather than a delegated value, so the plan section reads the licence
    // itself.
    val licenseState = LicenseManager.licenseState.collectAsState()
    // Local to this screen, so the dialog starts closed each time the screen is composed.
    val showUpgradeDialog = remember { mutableStateOf(false) }

    // SettingsTopBar is given the back callback, and the result it returns is invoked inside the
    // top bar slot.
    Scaffold(topBar = { SettingsTopBar(onNavigateBack)() }, containerColor = CardWhite) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // Receives the State and the MutableState objects themselves. It can therefore read
            // the licence and open the dialog by setting the flag.
            SettingsPlanContent(licenseState, showUpgradeDialog)
            HorizontalDivider()
            SettingsSwitch("Auto-capture", settings.autoCaptureEnabled, viewModel::updateAutoCapture)
            SettingsLabel("Auto-capture delay: ${settings.autoCaptureDelayMs} ms")
            // Seven steps over 500 to 2500 give nine positions 250 ms apart: 500, 750 and so on up
            // to 2500. The slider is disabled while auto-capture is off, though it still shows the
            // stored delay.
            Slider(
                value = settings.autoCaptureDelayMs.toFloat(),
                onValueChange = { viewModel.updateDelayMs(it.toInt()) },
                valueRange = 500f..2500f,
                steps = 7,
                enabled = settings.autoCaptureEnabled,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            SettingsSwitch("Haptic feedback", settings.hapticFeedbackEnabled, viewModel::updateHaptic)
            SettingsLabel("Default filter")
            // Offers one chip for every entry of the enum. The chip equal to the stored default is
            // shown selected.
            SettingsChoice(ColorFilterType.entries, settings.defaultFilter, { it.displayName }, viewModel::updateFilter)
            SettingsLabel("Default page format")
            SettingsChoice(PageFormat.entries, settings.defaultPageFormat, { it.displayName }, viewModel::updatePageFormat)
            SettingsLabel("PDF quality: ${settings.pdfQuality}%")
            // Nine steps over 50 to 100 give eleven positions 5 apart, so the label shows 50%, 55%
            // and so on up to 100%.
            Slider(
                value = settings.pdfQuality.toFloat(),
                onValueChange = { viewModel.updatePdfQuality(it.toInt()) },
                valueRange = 50f..100f,
                steps = 9,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            SettingsSwitch("Text recognition (OCR)", settings.ocrEnabled, viewModel::updateOcr)
        }
    }

    // Dismissing clears the flag, which removes the dialog on the next recomposition. It opens
    // straight on key entry.
    if (showUpgradeDialog.value) {
        UpgradeProDialog(
            onDismiss = { showUpgradeDialog.value = false },
            startWithKeyInput = true
        )
    }
}

/**
 * Shared heading style for the labels above sliders and chip rows.
 */
@Composable
private fun SettingsLabel(text: String) {
    Text(
        text,
        color = TextCharcoal,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)
    )
}

/**
 * Tapping anywhere on the row toggles it, and the row is announced as a switch.
 */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = TextCharcoal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The switch takes a null callback, so it does not handle taps itself. The row's
        // toggleable handles each tap once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Generic over any option type. Selection is by equality with selected, and the row scrolls
 * sideways instead of wrapping when the chips do not fit.
 */
@Composable
private fun <T> SettingsChoice(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) }
            )
        }
    }
}
