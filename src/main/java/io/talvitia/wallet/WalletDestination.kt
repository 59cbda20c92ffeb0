/*
 * Renders WalletScreen and forwards each route string it emits to navigate on the held
 * NavHostController.
 */
package io.talvitia.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.talvitia.wallet.ui.WalletScreen

class WalletDestination(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController so WalletScreen receives the same callback instance on every
        // recomposition until the controller changes.
        val onNavigate = remember(navController) {
            { route: String -> navController.navigate(route) }
        }
        WalletScreen(onNavigate = onNavigate)
    }
}
