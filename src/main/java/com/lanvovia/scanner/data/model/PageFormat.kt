package com.lanvovia.scanner.data.model

/**
 * Page type outputs.
 * widthPoints and heightPoints are measured in vector PDF points (1/72").
 */
enum class PageFormat(val displayName: String, val widthPoints: Float, val heightPoints: Float, val isAuto: Boolean = false) {
    /**
     * Width and height are zero here; check isAuto before sizing a page from them.
     */
    ORIGINAL("Original", 0f, 0f, true),
    A4("A4 (210 × 297 mm)", 595.28f, 841.89f),
    US_LETTER("US Letter (8.5 × 11 in)", 612.00f, 792.00f),
    LEGAL("US Legal (8.5 × 14 in)", 612.00f, 1008.00f),
    BUSINESS_CARD("Business Card (3.5 × 2 in)", 252.00f, 144.00f);
}
