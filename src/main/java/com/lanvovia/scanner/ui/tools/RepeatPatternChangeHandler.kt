/*
 * Copies each new Boolean into the repeatPattern state, replacing the previous value outright.
 */
package com.lanvovia.scanner.ui.tools

import androidx.compose.runtime.MutableState

internal class RepeatPatternChangeHandler(
    private val repeatPattern: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        repeatPattern.value = value
    }
}
