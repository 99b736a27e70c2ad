/*
 * Keeps the auto-capture switch and delay in a private shared-preferences file and mirrors each
 * one in a StateFlow for observers. Both flows are seeded from storage at construction. Each
 * setter queues the disk write with apply and then updates its flow at once.
 */
package com.lanvovia.scanner.data.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutoCapturePreference(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("scanner_settings", Context.MODE_PRIVATE)

    private val _enabled = MutableStateFlow(preferences.getBoolean(AUTO_CAPTURE_KEY, true))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * Stored delays are clamped on load the same way as in setDelayMs, so a stored 3000 reads back
     * as 2500 and a stored 100 as 500.
     */
    private val _delayMs = MutableStateFlow(
        preferences.getInt(DELAY_KEY, 1_000).coerceIn(500, 2500)
    )
    val delayMs: StateFlow<Int> = _delayMs.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(AUTO_CAPTURE_KEY, enabled).apply()
        _enabled.value = enabled
    }

    fun setDelayMs(delay: Int) {
        val coerced = delay.coerceIn(500, 2500)
        preferences.edit().putInt(DELAY_KEY, coerced).apply()
        _delayMs.value = coerced
    }

    private companion object {
        const val AUTO_CAPTURE_KEY = "auto_capture_enabled"
        const val DELAY_KEY = "auto_capture_delay_ms"
    }
}
