/*
 * Each compression level bundles a JPEG quality, target DPI and scale factor, all falling from LOW
 * to HIGH.
 */
package com.lanvovia.scanner.data.model

/**
 * Compression levels.
 */
enum class CompressionPreset(
    val displayName: String,
    val subtitle: String,
    val jpegQuality: Int,
    val targetDpi: Int,
    val scaleFactor: Float
) {
    /**
     * Subtitles repeat the quality and DPI as text, so a changed number needs its subtitle edited
     * too.
     */
    LOW("Low Compression", "High Quality · 90% JPEG quality, native DPI", 90, 300, 1.0f),
    MEDIUM("Medium (Recommended)", "Balanced · 75% JPEG quality, 150 DPI", 75, 150, 0.65f),
    HIGH("High Compression", "Smallest File · 55% JPEG quality, 100 DPI", 55, 100, 0.45f)
}
