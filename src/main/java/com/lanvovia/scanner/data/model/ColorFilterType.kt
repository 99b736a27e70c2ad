package com.lanvovia.scanner.data.model

/**
 * Colour rendering enhancements applied to a page.
 */
enum class ColorFilterType(val displayName: String) {
    ORIGINAL("Original"),
    MAGIC_COLOR("Magic Color"),
    GRAYSCALE("Grayscale"),
    /**
     * name returns CLEAN_DOCUMENT, not the label, so renaming the constant changes name.
     */
    CLEAN_DOCUMENT("Clean B&W"),
    WHITEBOARD("Whiteboard")
}
