/*
 * Defines the app's fixed color palette as top-level Compose Color values written as 0xAARRGGBB.
 * The values are grouped into brand, surface, text and tool-badge colors, and are followed by
 * aliases that reuse them under other names.
 */
package com.lanvovia.scanner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App color palette.
 */

// Brand / Accent
val VeloTealPrimary = Color(0xFF0284C7)
val VeloTealDark = Color(0xFF0369A1)
val VeloTealLight = Color(0xFF38BDF8)
val VeloMintAccent = Color(0xFF00E5FF)
val VeloContainerSoft = Color(0xFFF0F9FF)

// Screen Backgrounds & Surfaces
val SurfaceBackground = Color(0xFFF8FAFC)
val CardWhite = Color(0xFFFFFFFF)
/**
 * Holds the same value as CardWhite but is a separate property, so it can be changed without
 * changing CardWhite.
 */
val RecentCardBg = Color(0xFFFFFFFF)       // Recent file card background
val DividerLight = Color(0xFFF1F5F9)
val BorderSubtle = Color(0xFFE2E8F0)

// Typography
val TextCharcoal = Color(0xFF0F172A)
val TextSlateMuted = Color(0xFF64748B)

val TextSlateLight = Color(0xFF94A3B8)

// Tool card icon badge backgrounds and icons
val BadgeScanCodeBg = Color(0xFFCCFBF1)
/**
 * Each tool badge has a matching pair of colors: a Bg for the background and an Icon for the icon.
 */
val BadgeScanCodeIcon = Color(0xFF0F766E)

val BadgeWatermarkBg = Color(0xFFFFE4E6)
val BadgeWatermarkIcon = Color(0xFFBE123C)

val BadgeESignBg = Color(0xFFF3E8FF)
val BadgeESignIcon = Color(0xFF7E22CE)

val BadgeSplitBg = Color(0xFFE0F2FE)
val BadgeSplitIcon = Color(0xFF0284C7)

val BadgeMergeBg = Color(0xFFE0E7FF)
val BadgeMergeIcon = Color(0xFF4338CA)

val BadgeProtectBg = Color(0xFFD1FAE5)
val BadgeProtectIcon = Color(0xFF047857)

val BadgeCompressBg = Color(0xFFFEF3C7)
val BadgeCompressIcon = Color(0xFFB45309)

val BadgeAllToolsBg = Color(0xFFF1F5F9)
val BadgeAllToolsIcon = Color(0xFF334155)

// Aliases and additional named colors
val RoyalBlue500 = VeloTealPrimary
/**
 * These aliases copy the values declared above, so editing an original also changes its alias.
 * They must stay below their originals, because top-level properties in a file are initialized in
 * textual order.
 */
val RoyalBlue600 = VeloTealDark
val SoftBlueContainer = VeloContainerSoft
/**
 * These reuse the merge badge pair, not the split pair.
 */
val BadgeSplitMergeBg = BadgeMergeBg
val BadgeSplitMergeIcon = BadgeMergeIcon
val Slate950 = Color(0xFF020617)
val Slate900 = TextCharcoal
val Slate800 = Color(0xFF1E293B)
val Slate700 = BadgeAllToolsIcon
val Slate600 = Color(0xFF475569)
val Slate400 = TextSlateLight
val Slate200 = BorderSubtle
val Slate100 = DividerLight
val Teal600 = Color(0xFF0D9488)
val Teal500 = Color(0xFF14B8A6)
val Teal400 = Color(0xFF2DD4BF)
val Emerald500 = Color(0xFF10B981)
val Amber500 = Color(0xFFF59E0B)
val Rose500 = Color(0xFFF43F5E)
/**
 * Uses the same RGB as OverlayQuadStroke and Teal500, but with alpha 0x33 instead of 0xFF, so the
 * fill is translucent while the stroke is opaque.
 */
val OverlayQuadFill = Color(0x3314B8A6)
val OverlayQuadStroke = Color(0xFF14B8A6)
/**
 * Declared apart from the other Slate aliases, but it still sits below TextSlateMuted, which it
 * copies.
 */
val Slate500 = TextSlateMuted
val VeloDanger = Color(0xFFDC2626)
