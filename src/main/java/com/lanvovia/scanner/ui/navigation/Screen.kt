/*
 * Maps each navigation destination to its route pattern. Screens that take arguments offer a
 * createRoute that fills the placeholders, so each built string must keep the shape of its
 * pattern.
 */
package com.lanvovia.scanner.ui.navigation

sealed class Screen(val route: String) {
    object Dashboard : Screen("dashboard")
    object Library : Screen("dashboard")
    object Camera : Screen("camera?mode={mode}&sessionId={sessionId}") {
        /**
         * With no arguments this builds camera?mode=DOCUMENT&sessionId=-1.
         */
        fun createRoute(mode: String = "DOCUMENT", sessionId: Long = -1L) = "camera?mode=$mode&sessionId=$sessionId"
    }
    object Crop : Screen("crop/{pageId}/{sessionId}") {
        fun createRoute(pageId: Long, sessionId: Long) = "crop/$pageId/$sessionId"
    }
    object Editor : Screen("editor/{sessionId}") {
        fun createRoute(sessionId: Long) = "editor/$sessionId"
    }
    object Settings : Screen("settings")
    object Reorder : Screen("reorder/{sessionId}") {
        fun createRoute(sessionId: Long) = "reorder/$sessionId"
    }
}
