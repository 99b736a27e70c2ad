/*
 * Enumerates the capture framing layouts; each constant pairs a short display label with a
 * one-line description of the guidance or processing it offers, read through its two properties.
 */
package com.lanvovia.scanner.data.model

/**
 * Supported capture framing layouts.
 */
enum class CaptureMode(val displayName: String, val description: String) {
    DOCUMENT("Document", "Standard contracts, letters, receipts"),
    ID_CARD("ID Card", "Front and back 2-sided card guidance"),
    BOOK("Book", "Dual page split and curvature flattening"),
    WHITEBOARD("Whiteboard", "Glare reduction and marker contrast boost"),
    BUSINESS_CARD("Business Card", "Compact CR80 contact card framing"),
    QR_CODE("QR Code", "Scan QR codes, URLs, Wi-Fi keys, and barcodes")
}
