/*
 * Closes the digitize dialog, leaving every other state field unchanged.
 */
package com.lanvovia.scanner.ui.editor

internal fun EditorViewModel.openDigitizeDialogClear() {
    _uiState.value = _uiState.value.copy(isDigitizeDialogOpen = false)
}
