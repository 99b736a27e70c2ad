/*
 * Returns a callback that forwards each chosen page format to the view model's setPageFormat.
 */
package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.PageFormat

internal fun SetPageFormat(
    viewModel: EditorViewModel
): (PageFormat) -> Unit {
    return {
        viewModel.setPageFormat(it)
    }
}
