/*
 * Returns a callback that forwards each chosen color filter type to the view model's
 * applyColorFilter.
 */
package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ColorFilterType

internal fun ApplyColorFilter(
    viewModel: EditorViewModel
): (ColorFilterType) -> Unit {
    return {
        viewModel.applyColorFilter(it)
    }
}
