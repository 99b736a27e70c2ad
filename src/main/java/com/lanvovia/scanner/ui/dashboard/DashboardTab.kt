/*
 * Enum of four dashboard tabs; ordinals run from HOME at 0 to SETTINGS at 3.
 */
package com.lanvovia.scanner.ui.dashboard

enum class DashboardTab {
    HOME,
    FILES,
    FAVORITES,
    SETTINGS
}
