/*
 * Renders NewAgentKeyScreen with a back callback that pops the top entry off the held
 * NavHostController's back stack.
 */
package io.talvitia.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.talvitia.wallet.ui.NewAgentKeyScreen

class NewAgentKeyDestination(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller; the explicit () -> Unit type lets the lambda drop the Boolean
        // that popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        NewAgentKeyScreen(onBack = onBack)
    }
}
