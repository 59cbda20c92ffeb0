/*
 * Hosts SettingsScreen and turns every route string it emits into a navigate call on the held
 * NavHostController.
 */
package io.talvitia.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.talvitia.wallet.ui.SettingsScreen

class SettingsDestination(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so one lambda instance reaches SettingsScreen across
        // recompositions until the controller changes.
        val onNavigate = remember(navController) {
            { route: String -> navController.navigate(route) }
        }
        SettingsScreen(onNavigate = onNavigate)
    }
}
