/*
 * Keeps the scanner settings as one StateFlow of ScannerSettings. Its auto-capture fields mirror
 * the shared preference on the application: they are seeded from its current values, then kept in
 * step by two collectors. updateAutoCapture and updateDelayMs write only to the preference, and
 * the new value comes back through those collectors. The other fields change only in this view
 * model's in-memory state.
 */
package com.lanvovia.scanner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the process Application to be ScannerApplication, else it throws
     * ClassCastException.
     */
    private val autoCapturePreference = (application as ScannerApplication).autoCapturePreference

    private val _settings = MutableStateFlow(
        ScannerSettings(
            autoCaptureEnabled = autoCapturePreference.enabled.value,
            autoCaptureDelayMs = autoCapturePreference.delayMs.value
        )
    )
    val settings: StateFlow<ScannerSettings> = _settings.asStateFlow()

    init {
        // Both collectors run on viewModelScope's main dispatcher, so their read-copy-write
        // updates do not interleave, and they stop when the view model is cleared.
        viewModelScope.launch {
            autoCapturePreference.enabled.collect { enabled ->
                _settings.value = _settings.value.copy(autoCaptureEnabled = enabled)
            }
        }
        viewModelScope.launch {
            autoCapturePreference.delayMs.collect { delay ->
                _settings.value = _settings.value.copy(autoCaptureDelayMs = delay)
            }
        }
    }

    fun updateAutoCapture(enabled: Boolean) {
        // _settings is not set here; the change reaches it through the collector on enabled.
        autoCapturePreference.setEnabled(enabled)
    }

    fun updateDelayMs(delay: Int) {
        autoCapturePreference.setDelayMs(delay)
    }

    fun updateHaptic(enabled: Boolean) {
        // This and the following updates are held only in this view model's state.
        _settings.value = _settings.value.copy(hapticFeedbackEnabled = enabled)
    }

    fun updateFilter(filter: ColorFilterType) {
        _settings.value = _settings.value.copy(defaultFilter = filter)
    }

    fun updatePageFormat(format: PageFormat) {
        _settings.value = _settings.value.copy(defaultPageFormat = format)
    }

    fun updatePdfQuality(quality: Int) {
        // The quality is stored as given, with no range check.
        _settings.value = _settings.value.copy(pdfQuality = quality)
    }

    fun updateOcr(enabled: Boolean) {
        _settings.value = _settings.value.copy(ocrEnabled = enabled)
    }
}
