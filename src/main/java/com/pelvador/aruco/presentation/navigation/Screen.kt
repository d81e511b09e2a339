/*
 * A closed set of navigation destinations, each holding its route string. Measurement and Report
 * routes contain a sessionId placeholder that their createRoute fills in.
 */
package com.pelvador.aruco.presentation.navigation

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Input : Screen("input")
    data object Measurement : Screen("measurement/{sessionId}") {
        /**
         * Puts the id where the placeholder sits, so createRoute("42") gives "measurement/42" and
         * matches the route pattern above.
         */
        fun createRoute(sessionId: String) = "measurement/$sessionId"
    }
    data object Report : Screen("report/{sessionId}") {
        fun createRoute(sessionId: String) = "report/$sessionId"
    }
    data object Remote : Screen("remote")
    data object History : Screen("history")
    data object Settings : Screen("settings")
    data object SimulationLab : Screen("simulation_lab")
    data object FieldGuide : Screen("field_guide")
    data object PileQueue : Screen("pile_queue")
}
