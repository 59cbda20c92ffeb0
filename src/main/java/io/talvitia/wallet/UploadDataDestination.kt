/*
 * Hosts UploadDataScreen and supplies a back callback that pops the held NavHostController's back
 * stack by one entry.
 */
package io.talvitia.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.talvitia.wallet.ui.UploadDataScreen

class UploadDataDestination(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered against navController; typing it as () -> Unit lets the lambda ignore the
        // Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        UploadDataScreen(onBack = onBack)
    }
}
