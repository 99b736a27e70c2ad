/*
 * Builds the scanner's Compose navigation graph, starting at the dashboard. Each destination reads
 * its typed arguments from its back stack entry, gets its view model and passes the screen lambdas
 * that call navigate or popBackStack on one shared controller. Routes and route builders come from
 * Screen, so the argument names declared here must match the placeholders in those route strings.
 * Camera and crop both reach the editor by first popping back to the dashboard.
 */
package com.lanvovia.scanner.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvovia.scanner.ui.camera.CameraScreen
import com.lanvovia.scanner.ui.camera.CameraViewModel
import com.lanvovia.scanner.ui.crop.CropScreen
import com.lanvovia.scanner.ui.dashboard.DashboardScreen
import com.lanvovia.scanner.ui.dashboard.DashboardViewModel
import com.lanvovia.scanner.ui.editor.EditorScreen
import com.lanvovia.scanner.ui.editor.EditorViewModel
import com.lanvovia.scanner.ui.reorder.ReorderScreen
import com.lanvovia.scanner.ui.settings.SettingsScreen
import com.lanvovia.scanner.ui.settings.SettingsViewModel

/**
 * The caller creates and holds navController, and every lambda below captures it, so all
 * navigation in this graph goes through that one controller.
 */
@Composable
fun ScannerNavGraph(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    NavHost(
        navController = navController,
        startDestination = Screen.Dashboard.route,
        modifier = modifier
    ) {
        // ── Dashboard ───────────────────────────────────────────────────────
        composable(Screen.Dashboard.route) {
            // Inside a composable destination, viewModel() is scoped to that back stack entry, so
            // this view model lives only as long as the dashboard entry stays on the stack.
            val vm: DashboardViewModel = viewModel()
            DashboardScreen(
                viewModel = vm,
                onNavigateToCamera = { mode ->
                    navController.navigate(Screen.Camera.createRoute(mode))
                },
                onNavigateToEditor = { sessionId ->
                    navController.navigate(Screen.Editor.createRoute(sessionId))
                },
                onNavigateToSettings = {
                    navController.navigate(Screen.Settings.route)
                }
            )
        }

        // ── Camera ──────────────────────────────────────────────────────────
        composable(
            route = Screen.Camera.route,
            arguments = listOf(
                navArgument("mode") { type = NavType.StringType },
                navArgument("sessionId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            val mode = backStackEntry.arguments?.getString("mode")
            // The -1 fallback applies only when the arguments bundle itself is null; when the
            // bundle exists, getLong supplies the value.
            val sessionId = backStackEntry.arguments?.getLong("sessionId") ?: -1L

            // Each camera entry gets its own CameraViewModel, so a camera opened again from the
            // editor starts with a fresh one.
            val vm: CameraViewModel = viewModel()
            CameraScreen(
                viewModel = vm,
                mode = mode,
                sessionId = sessionId,
                onNavigateToLibrary = { navController.popBackStack(Screen.Library.route, inclusive = false) },
                onNavigateToCrop = { pageId, sessId ->
                    navController.navigate(Screen.Crop.createRoute(pageId, sessId))
                },
                onNavigateToEditor = { sessId ->
                    navController.navigate(Screen.Editor.createRoute(sessId)) {
                        // Popping up to the dashboard, but not including it, first removes every
                        // entry above it, so a stack of Dashboard, Camera becomes Dashboard,
                        // Editor. Back from the editor then returns to the dashboard rather than
                        // the camera.
                        popUpTo(Screen.Dashboard.route)
                    }
                }
            )
        }

        // ── Crop/Edit ───────────────────────────────────────────────────────
        composable(
            route = Screen.Crop.route,
            arguments = listOf(
                navArgument("pageId") { type = NavType.LongType },
                navArgument("sessionId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            val args = backStackEntry.arguments
            // The view model type comes from CropScreen's parameter. Missing ids fall back to 0
            // here, while camera and editor fall back to -1.
            CropScreen(
                viewModel = viewModel(),
                pageId = args?.getLong("pageId") ?: 0L,
                sessionId = args?.getLong("sessionId") ?: 0L,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToEditor = { sessId ->
                    navController.navigate(Screen.Editor.createRoute(sessId)) {
                        // From Dashboard, Editor, Crop this gives Dashboard, Editor: the old
                        // editor entry is removed along with the crop, so only one editor stays on
                        // the stack.
                        popUpTo(Screen.Dashboard.route)
                    }
                }
            )
        }

        // ── Editor ──────────────────────────────────────────────────────────
        composable(
            route = Screen.Editor.route,
            arguments = listOf(
                navArgument("sessionId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            val sessionId = backStackEntry.arguments?.getLong("sessionId") ?: -1L
            // A new Editor entry, such as the one pushed after a crop, gets a new EditorViewModel
            // rather than the one the previous editor used.
            val vm: EditorViewModel = viewModel()
            // The camera-append callback passes only a session id, so mode takes whatever default
            // Screen.Camera.createRoute gives it.
            EditorScreen(
                viewModel = vm,
                sessionId = sessionId,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToCameraAppend = { sessId ->
                    navController.navigate(Screen.Camera.createRoute(sessionId = sessId))
                },
                onNavigateToCrop = { pageId, sessId ->
                    navController.navigate(Screen.Crop.createRoute(pageId, sessId))
                },
                onNavigateToReorder = { sessId ->
                    navController.navigate(Screen.Reorder.createRoute(sessId))
                },
                onNavigateToLibrary = {
                    navController.popBackStack(Screen.Library.route, inclusive = false)
                }
            )
        }

        // ── Page Reorder ────────────────────────────────────────────────────
        composable(
            route = Screen.Reorder.route,
            arguments = listOf(
                navArgument("sessionId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            val sessionId = backStackEntry.arguments?.getLong("sessionId") ?: 0L
            // The reorder screen gets only the session id and a back callback from this graph,
            // with no view model passed in.
            ReorderScreen(
                sessionId = sessionId,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Settings ────────────────────────────────────────────────────────
        composable(Screen.Settings.route) {
            val vm: SettingsViewModel = viewModel()
            // Going back pops only the settings entry, returning to the screen that opened it.
            SettingsScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
