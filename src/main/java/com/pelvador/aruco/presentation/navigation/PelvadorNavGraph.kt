/*
 * Builds the app's single Compose navigation host, which starts at the pile queue and maps every
 * screen callback to a navController call, so all back-stack rules live here. Destinations that
 * need state create their own view model, sharing one measurement repository and, for measurement
 * and report, the session id taken from the route. Measurement leads to report, and leaving the
 * report always resets the stack to a fresh pile queue. Bottom-bar tabs all go through
 * navigateBottomNav, which keeps the pile queue as the root and saves and restores each tab's
 * state.
 */
package com.pelvador.aruco.presentation.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.BatchPileListViewModelFactory
import com.pelvador.aruco.presentation.MeasurementViewModelFactory
import com.pelvador.aruco.presentation.auth.LoginScreen
import com.pelvador.aruco.presentation.ReportViewModelFactory
import com.pelvador.aruco.presentation.batch.BatchPileListScreen
import com.pelvador.aruco.presentation.batch.BatchPileListViewModel
import com.pelvador.aruco.presentation.guide.FieldGuideScreen
import com.pelvador.aruco.presentation.history.HistoryScreen
import com.pelvador.aruco.presentation.input.InputScreen
import com.pelvador.aruco.presentation.input.InputViewModel
import com.pelvador.aruco.presentation.measurement.MeasurementScreen
import com.pelvador.aruco.presentation.measurement.MeasurementViewModel
import com.pelvador.aruco.presentation.remote.RemoteControlScreen
import com.pelvador.aruco.presentation.report.ReportResultScreen
import com.pelvador.aruco.presentation.report.ReportViewModel
import com.pelvador.aruco.presentation.settings.SettingsScreen
import com.pelvador.aruco.presentation.simlab.SimulationLabScreen
import com.pelvador.aruco.presentation.simlab.SimulationLabViewModel

@Composable
fun PelvadorNavGraph(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    // One repository reference is handed to every view model built below, so all screens read and
    // write the same measurement store.
    val repository = AppContainer.measurementRepository
    // The report factory needs an Application; the application context is used so the view model
    // never holds an activity.
    val application = LocalContext.current.applicationContext as Application
    NavHost(
        navController = navController,
        startDestination = Screen.PileQueue.route,
        modifier = modifier,
    ) {
        composable(Screen.PileQueue.route) {
            val viewModel: BatchPileListViewModel =
                viewModel(factory = BatchPileListViewModelFactory())
            BatchPileListScreen(
                viewModel = viewModel,
                onStartPile = { sessionId -> navController.navigate(Screen.Measurement.createRoute(sessionId)) },
                onNavigateBottom = { item -> navController.navigateBottomNav(item) },
            )
        }

        // The session id arrives as a string path argument; if it is absent the destination
        // returns early and draws nothing instead of building a view model without a session.
        composable(
            route = Screen.Measurement.route,
            arguments = listOf(navArgument("sessionId") { type = NavType.StringType }),
        ) { entry ->
            val sessionId = entry.arguments?.getString("sessionId") ?: return@composable
            // viewModel() is scoped to this back stack entry, so the factory runs only on first
            // composition and recompositions reuse the same session's view model.
            val viewModel: MeasurementViewModel =
                viewModel(factory = MeasurementViewModelFactory(repository, sessionId))
            MeasurementScreen(
                viewModel = viewModel,
                onBack = {
                    navController.popBackStack()
                },
                onMeasurementComplete = { doneSessionId, _ ->
                    navController.navigate(Screen.Report.createRoute(doneSessionId)) {
                        // Popping up to the queue, not inclusive, removes the finished measurement
                        // from the stack, so back from the report cannot reopen it while the queue
                        // stays underneath.
                        popUpTo(Screen.PileQueue.route)
                    }
                },
            )
        }

        composable(
            route = Screen.Report.route,
            arguments = listOf(navArgument("sessionId") { type = NavType.StringType }),
        ) { entry ->
            val sessionId = entry.arguments?.getString("sessionId") ?: return@composable
            val viewModel: ReportViewModel =
                viewModel(
                    factory =
                        ReportViewModelFactory(
                            application,
                            repository,
                            sessionId,
                        ),
                )
            ReportResultScreen(
                viewModel = viewModel,
                onBack = {
                    navController.navigate(Screen.PileQueue.route) {
                        // Inclusive pops the old queue entry as well, and navigate then pushes a
                        // fresh one, leaving a single queue at the bottom. This also applies when
                        // the report was opened from history or the simulation lab.
                        popUpTo(Screen.PileQueue.route) { inclusive = true }
                    }
                },
            )
        }

        // History has no view model here; it only needs the bottom bar and a way to open a stored
        // session's report.
        composable(Screen.History.route) {
            HistoryScreen(
                onNavigateBottom = { item -> navController.navigateBottomNav(item) },
                onOpenReport = { sessionId -> navController.navigate(Screen.Report.createRoute(sessionId)) },
            )
        }

        composable(Screen.Settings.route) {
            SettingsScreen(
                onNavigateBottom = { item -> navController.navigateBottomNav(item) },
                onOpenFieldGuide = { navController.navigate(Screen.FieldGuide.route) },
                onOpenSimulationLab = { navController.navigate(Screen.SimulationLab.route) },
                onOpenRemote = { navController.navigate(Screen.Remote.route) },
                onOpenLogin = { navController.navigate(Screen.Login.route) },
                onLoggedOut = { navController.navigate(Screen.Login.route) },
                onOpenInput = { navController.navigate(Screen.Input.route) },
            )
        }

        // Login pops itself on success, returning to whichever screen pushed it, which is settings
        // for both its entry callbacks.
        composable(Screen.Login.route) {
            LoginScreen(onLoggedIn = { navController.popBackStack() })
        }

        composable(Screen.Input.route) {
            // The initializer lambda replaces a factory class; it still runs only once per back
            // stack entry.
            val viewModel: InputViewModel = viewModel { InputViewModel(repository) }
            InputScreen(
                viewModel = viewModel,
                onStartMeasurement = { sessionId -> navController.navigate(Screen.Measurement.createRoute(sessionId)) },
                onNavigateBottom = { item -> navController.navigateBottomNav(item) },
            )
        }

        composable(Screen.Remote.route) {
            RemoteControlScreen(onBack = { navController.popBackStack() })
        }

        composable(Screen.SimulationLab.route) {
            val viewModel: SimulationLabViewModel = viewModel { SimulationLabViewModel(repository) }
            SimulationLabScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onOpenReport = { sessionId -> navController.navigate(Screen.Report.createRoute(sessionId)) },
            )
        }

        // Back and done both just pop, returning to settings, which opened the guide.
        composable(Screen.FieldGuide.route) {
            FieldGuideScreen(
                onBack = { navController.popBackStack() },
                onDone = { navController.popBackStack() },
            )
        }
    }
}

/**
 * Example: on History, tapping Settings pops everything above the queue while saving History's
 * state, pushes Settings, and restores any state saved for it earlier. Tapping the tab already on
 * top does nothing new because of launchSingleTop.
 */
private fun NavHostController.navigateBottomNav(item: BottomNavItem) {
    val route =
        when (item) {
            // Home maps to the start destination, so with popUpTo and launchSingleTop it returns
            // to the existing queue rather than stacking a second one.
            BottomNavItem.Home -> Screen.PileQueue.route
            BottomNavItem.History -> Screen.History.route
            BottomNavItem.Settings -> Screen.Settings.route
        }
    navigate(route) {
        popUpTo(Screen.PileQueue.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
