/*
 * Setter callback that writes each received string into the shared text state.
 */
package com.lanvovia.scanner.ui.tools

internal class TextContentUpdater(
    private val textContent: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        textContent.value = text
    }
}
