/*
 * Builds the app's root screen: a toast host wraps a full-size surface with a glass background, a
 * NavHost that maps route strings to destinations, and a top bar and bottom bar drawn over it. The
 * caller passes in currentRoute, isTopLevel and chainLabel rather than having them read from
 * navController here, so the caller has to keep them in step with the back stack. One HazeState is
 * shared: the NavHost is marked as the haze source, and both bars receive the same state.
 * Transitions depend on whether the target route is in topLevelRoutes and on reduceMotion.
 */
package io.talvitia.wallet

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import io.talvitia.wallet.ui.anim.pushEnter
import io.talvitia.wallet.ui.anim.pushExit
import io.talvitia.wallet.ui.anim.tabEnter
import io.talvitia.wallet.ui.anim.tabExit
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.ToastHost
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.GlassBackground

/**
 * Holds its inputs for one composition, and invoke renders them.
 */
internal class TalvitiaAppContent(
    private val toast: TalvitiaToast?,
    private val navController: NavHostController,
    private val hazeState: HazeState,
    private val topLevelRoutes: Set<String>,
    private val reduceMotion: Boolean,
    private val currentRoute: String?,
    private val isTopLevel: Boolean,
    private val chainLabel: State<String>
) {
    @Composable
    operator fun invoke() {
        // A null toast falls back to the one provided through LocalToast.
        ToastHost(toast = toast ?: LocalToast.current) {
        Surface(modifier = Modifier.fillMaxSize(), color = TalvitiaColors.bg) {
            Box(contentAlignment = Alignment.TopStart) {
                GlassBackground()

                // Top-level tab destinations use the tab transition; every other route slides as a push.
                val routeEnter = remember(topLevelRoutes, reduceMotion) {
                    { scope: AnimatedContentTransitionScope<NavBackStackEntry> ->
                        val to = scope.targetState.destination.route
                        // A null route or one missing from topLevelRoutes slides as a push. For
                        // example, "wallet/send" gets pushEnter unless that string is listed in
                        // topLevelRoutes.
                        if (to != null && to in topLevelRoutes) tabEnter(reduceMotion)
                        else pushEnter(reduceMotion)
                    }
                }
                // Exit is also chosen by the target route, so leaving a sub-screen for a tab uses
                // tabExit rather than pushExit.
                val routeExit = remember(topLevelRoutes, reduceMotion) {
                    { scope: AnimatedContentTransitionScope<NavBackStackEntry> ->
                        val to = scope.targetState.destination.route
                        if (to != null && to in topLevelRoutes) tabExit(reduceMotion)
                        else pushExit(reduceMotion)
                    }
                }
                // Pop transitions ignore the route and depend only on reduceMotion, so every back
                // navigation animates the same way.
                val popEnter = remember(reduceMotion) { { _: AnimatedContentTransitionScope<NavBackStackEntry> -> io.talvitia.wallet.ui.anim.popEnter(reduceMotion) } }
                val popExit = remember(reduceMotion) { { _: AnimatedContentTransitionScope<NavBackStackEntry> -> io.talvitia.wallet.ui.anim.popExit(reduceMotion) } }
                // Keyed on navController, so the graph builder is rebuilt only when the controller
                // changes. Each wrapped destination gets the composable's scope (this) and its
                // back stack entry (it).
                val navBuilder = remember(navController) {
                    { graph: NavGraphBuilder ->
                        graph.composable("wallet") { WalletDestination(navController).Content(this, it) }
                        graph.composable("wallet/manage") { io.talvitia.wallet.ui.WalletManageScreen() }
                        graph.composable("wallet/history") { io.talvitia.wallet.ui.WalletHistoryScreen() }
                        graph.composable("wallet/send") { TransferDestination(navController).Content(this, it) }
                        graph.composable("wallet/agent-keys") { AgentKeysDestination(navController).Content(this, it) }
                        graph.composable("wallet/agent-keys/new") { NewAgentKeyDestination(navController).Content(this, it) }
                        graph.composable("data") { DataHomeDestination(navController).Content(this, it) }
                        graph.composable("data/upload") { UploadDataDestination(navController).Content(this, it) }
                        graph.composable("settings") { SettingsDestination(navController).Content(this, it) }
                        graph.composable("settings/network") { io.talvitia.wallet.ui.NetworkSettingsScreen() }
                        graph.composable("settings/security") { io.talvitia.wallet.ui.SecurityScreen() }
                        graph.composable("settings/chain") { io.talvitia.wallet.ui.ChainStatusScreen() }
                        graph.composable("settings/staking") { io.talvitia.wallet.ui.StakingScreen() }
                        graph.composable("settings/multisig") { io.talvitia.wallet.ui.MultisigScreen() }
                        graph.composable("settings/about") { io.talvitia.wallet.ui.AboutScreen() }
                    }
                }

                // startDestination must match one of the routes registered in navBuilder.
                // hazeSource is applied to the whole host so the overlaid bars can blur what is
                // under them.
                NavHost(
                    navController = navController,
                    startDestination = "wallet",
                    modifier = Modifier.fillMaxSize().imePadding().hazeSource(hazeState),
                    enterTransition = routeEnter,
                    exitTransition = routeExit,
                    popEnterTransition = popEnter,
                    popExitTransition = popExit,
                    builder = navBuilder,
                )

                // A null currentRoute or one missing from RouteTitles shows the fallback title.
                val topTitle = RouteTitles[currentRoute] ?: "Talvitia"
                val showBack = !isTopLevel
                // The Boolean that popBackStack returns is discarded because the callback type is
                // () -> Unit.
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                // Reading .value here makes this composition update whenever the chain label
                // changes.
                val chip = chainLabel.value
                val onWalletClick: () -> Unit = remember(navController) { { navController.navigate("wallet/manage") } }
                // The wallet button shows only on top-level routes, and the back button only
                // elsewhere.
                TopBar(title = topTitle, showBack = showBack, onBack = onBack, chainLabel = chip, showWallet = isTopLevel, onWalletClick = onWalletClick, hazeState = hazeState, modifier = Modifier.align(Alignment.TopCenter))
                if (isTopLevel) {
                    // Keyed on currentRoute so the comparison below uses the route that is current
                    // now rather than a stale one.
                    val onSelect = remember(currentRoute, navController) {
                        { route: String ->
                            if (currentRoute != route) {
                                // Tapping the tab that is already selected does nothing.
                                navController.navigate(route) {
                                    // Pops back to the start destination while saving the state of
                                    // the stack being left, so each tab keeps its own history.
                                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                                    // Stops repeated taps from stacking duplicate copies of the
                                    // same destination.
                                    launchSingleTop = true
                                    // Restores the saved state of the tab being returned to.
                                    restoreState = true
                                }
                            }
                            // The explicit Unit makes the lambda match the (String) -> Unit shape
                            // that onSelect expects.
                            Unit
                        }
                    }
                    // The bottom bar appears only on top-level routes, and orEmpty turns a null
                    // route into a non-null selection.
                    BottomBar(selected = currentRoute.orEmpty(), onSelect = onSelect, hazeState = hazeState, modifier = Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
    }
}
