/*
 * Starts the wallet's single activity and builds its Compose shell: a floating glass top bar, a
 * four-tab floating bottom bar and a NavHost holding every page. onCreate prepares the cache, the
 * node setting and the mnemonic wordlist before it sets any content, and then provides the two
 * activity-scoped view models to the tree. TalvitiaApp reads the current back-stack route and uses
 * it for the title, the back button, which tab is highlighted and the transition style. The top
 * bar and bottom bar blur the same HazeState, which the page content feeds. The bar footprints are
 * published as CompositionLocals, and everything visible sits inside LockGate.
 */
package io.talvitia.wallet

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.fragment.app.FragmentActivity
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.data.ApiCache
import io.talvitia.wallet.ui.SessionViewModel
import io.talvitia.wallet.ui.TransferViewModel
import io.talvitia.wallet.ui.LocalSession
import io.talvitia.wallet.ui.LocalTransfers
import io.talvitia.wallet.ui.theme.TalvitiaTheme
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainStatus
import io.talvitia.wallet.security.LockGate
import io.talvitia.wallet.security.LockStore
import io.talvitia.wallet.ui.TopBarWalletChip
import io.talvitia.wallet.ui.rememberWalletCtx
import io.talvitia.wallet.ui.anim.Motion
import io.talvitia.wallet.ui.anim.fadeThrough
import io.talvitia.wallet.ui.anim.hierarchicalPop
import io.talvitia.wallet.ui.anim.hierarchicalPush
import io.talvitia.wallet.ui.anim.rememberBounce
import io.talvitia.wallet.ui.anim.rememberReduceMotion
import io.talvitia.wallet.ui.anim.scaleOf
import io.talvitia.wallet.ui.anim.tweenColor
import io.talvitia.wallet.ui.anim.tweenMs
import io.talvitia.wallet.ui.anim.tweenOffset
import io.talvitia.wallet.ui.anim.tweenSize
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.LocalBarBottomPad
import io.talvitia.wallet.ui.components.LocalBarTopPad
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.ToastHost
import io.talvitia.wallet.ui.components.rememberTalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaIconSize
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.ui.theme.glassBar

/**
 * FragmentActivity is used, not a plain ComponentActivity. Both view models come from
 * viewModels(), so they are scoped to this activity and outlive configuration changes. The
 * composition reaches them only through LocalSession and LocalTransfers.
 */
class MainActivity : FragmentActivity() {
    private val session: SessionViewModel by viewModels()
    private val transfers: TransferViewModel by viewModels()

    /**
     * The order matters: ApiCache and NodeConfig are touched before setContent. They are therefore
     * initialised before TalvitiaApp first collects NodeConfig.urlState or any screen runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ApiCache.init(this)
        NodeConfig.url(this)
        // Load the BIP-39 English wordlist from assets; failures are ignored.
        runCatching {
            // Each line is trimmed and blank lines are dropped before the list reaches Crypto. A
            // trailing newline or a stray space in the asset therefore adds no empty or padded
            // word.
            Crypto.initWordlist(
                assets.open("bip39_english.txt").bufferedReader().readLines()
                    .map { it.trim() }.filter { it.isNotEmpty() }
            )
        }
        // TalvitiaTheme wraps the providers, so themed values are available to TalvitiaApp and to
        // every destination.
        setContent {
            TalvitiaTheme {
                CompositionLocalProvider(LocalSession provides session, LocalTransfers provides transfers) {
                    TalvitiaApp()
                }
            }
        }
    }
}

/**
 * This is the fixed row height of the top bar, excluding the status bar. topInset adds the same
 * value, so the two must change together.
 */
private val TopBarHeight = 56.dp
/**
 * This is the pill height of the bottom bar. bottomInset adds the same value, so changing one
 * without the other lets pages scroll under the bar or leave a gap.
 */
private val BottomBarHeight = 54.dp
/**
 * This is the horizontal margin between the screen edge and the bottom pill.
 */
private val BarSideInset = 14.dp
/**
 * This caps the width of the bottom pill on wide screens. Below this width the pill fills the
 * space left after BarSideInset on each side.
 */
private val BarMaxWidth = 520.dp
/**
 * Each Triple holds a route, a label and an icon, and list order is the left-to-right tab order.
 * The first field is compared with the current route both to decide top-level status and to decide
 * highlighting.
 */
private val TopLevelTabs = listOf(
    Triple("wallet", "钱包", R.drawable.ic_tab_wallet),
    Triple("data", "数据", R.drawable.ic_tab_data),
    // 密钥 tab：指向 wallet 下的 "agent-keys" 路由。
    Triple("wallet/agent-keys", "密钥", R.drawable.ic_robot),
    Triple("settings", "设置", R.drawable.ic_tab_settings),
)

/**
 * Keys must equal the route strings given to composable() exactly. A route with no entry falls
 * back to the title "Talvitia".
 */
internal val RouteTitles: Map<String, String> = mapOf(
    "wallet" to "Talvitia 钱包",
    "wallet/manage" to "钱包管理",
    "wallet/create" to "钱包管理",
    "wallet/import" to "钱包管理",
    "wallet/history" to "交易记录",
    "wallet/agent-keys" to "Agent Keys",
    "data" to "数据",
    "settings" to "设置",
    "settings/network" to "网络设置",
    "settings/security" to "应用锁与地址簿",
    "settings/chain" to "链运行状态",
    "settings/staking" to "质押委托",
    "settings/multisig" to "多签钱包",
    "settings/about" to "关于",
    "wallet/send" to "转账",
    "data/upload" to "上传数据",
    "wallet/agent-keys/new" to "新建 Agent Key",
)

/**
 * Builds the whole navigable UI. The current route is re-read from the back stack on every
 * navigation, and the title, back button, selected tab and NavHost transitions are all derived
 * from it.
 */
@Composable
private fun TalvitiaApp() {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    // Before the NavHost has attached its graph, the back-stack entry is null. Falling back to
    // "wallet" gives the first frame the start page's title and tab.
    val route = entry?.destination?.route ?: "wallet"
    // This compares exact strings only. Sub-pages such as "wallet/send" are not top-level, so they
    // get a back button. The "wallet/agent-keys" tab is top-level even though its path sits under
    // wallet.
    val isTopLevel = TopLevelTabs.any { it.first == route }
    val reduceMotion = rememberReduceMotion()

    // 一级 tab 路由集合，用于判断页面切换是否为一级 ↔ 一级。
    val topLevelRoutes = remember { TopLevelTabs.map { it.first }.toSet() }

    // The context is captured here because remember's lambda below cannot read a CompositionLocal.
    val ctx = LocalContext.current
    // Remembered so one LockStore is built per composition of TalvitiaApp, not on every
    // recomposition.
    val lockStore = remember { LockStore(ctx) }
    // The same toast instance is drawn by ToastHost and handed to pages through LocalToast. A
    // toast shown from any page therefore appears in this app-wide host.
    val toast = rememberTalvitiaToast()
    // 节点地址变化时强制刷新链状态。
    val nodeUrl by NodeConfig.urlState.collectAsState()
    // When this label is empty, the TopBar's chain chip hides.
    val chainLabel by ChainStatus.label.collectAsState()
    // The effect is keyed on nodeUrl. Each URL change cancels the previous refresh and starts a
    // forced one against a ChainApi built for the new base URL. The first composition also runs it
    // once.
    LaunchedEffect(nodeUrl) { ChainStatus.refresh(ChainApi.forBaseUrl(nodeUrl), force = true) }

    // 应用级 HazeState，供顶栏、底栏的玻璃效果共用。
    val hazeState = rememberHazeState()

    // 顶/底浮岛占用的高度（系统栏 + 栏高 + 间距）通过 CompositionLocal 提供给各页面，
    // 以便页面内容不被浮岛遮挡。
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + TopBarHeight +
        TalvitiaSpace.section
    // Mirrors BottomBar: navigation bar inset plus BottomBarHeight, plus a TalvitiaSpace.section gap
    // so pages can scroll clear of the floating bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
        BottomBarHeight + TalvitiaSpace.section

    // These values are the padding pages should leave so their content can clear the floating
    // bars. The same toast object is provided here and passed to ToastHost.
    CompositionLocalProvider(
        LocalBarTopPad provides topInset,
        LocalBarBottomPad provides bottomInset,
        LocalToast provides toast,
    ) {
    // The toast is drawn over the whole app, as in TalvitiaAppContent.
    ToastHost(toast) {
    // 应用锁闸门
    LockGate(lockStore) {
        // The result is "" on any sub-page. This empty value is what lets BottomBar fall back to
        // the raw route and lets onSelect treat every tab as a real change.
        val selectedTab = tabOf(route)
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = TalvitiaColors.bg,
            // 顶 / 底岛自行处理 insets。
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            topBar = {
                TopBar(
                    title = RouteTitles[route] ?: "Talvitia",
                    showBack = !isTopLevel,
                    onBack = {
                        if (!nav.popBackStack()) {
                            // popBackStack returns false when nothing could be popped. In that
                            // case the wallet page is opened instead, so the back arrow never
                            // becomes a dead button. launchSingleTop avoids stacking a second
                            // wallet if it is already on top.
                            nav.navigate("wallet") { launchSingleTop = true }
                        }
                    },
                    chainLabel = chainLabel,
                    // 钱包页顶栏右侧显示钱包芯片：点击 → 钱包管理。
                    showWallet = route == "wallet",
                    onWalletClick = { nav.navigate("wallet/manage") { launchSingleTop = true } },
                    hazeState = hazeState,
                )
            },
        ) { padding ->
            // 页面内容作为玻璃效果的采样源。
            Box(modifier = Modifier.fillMaxSize().hazeSource(hazeState)) {
                // Each of the four transition lambdas makes the same check. A switch counts as a
                // tab switch only when both the route being left and the route being entered are
                // TopLevelTabs routes. For example, "data" to "settings" cross-fades, while
                // "wallet" to "wallet/send" uses the push on the way in and the pop on the way
                // back.
                NavHost(
                    navController = nav,
                    startDestination = "wallet",
                    modifier = Modifier.padding(padding),
                    // 一级 ↔ 一级用 fadeThrough，其余切换用层级推入/弹出。
                    enterTransition = {
                        val isTopToTop = initialState.destination.route in topLevelRoutes &&
                            targetState.destination.route in topLevelRoutes
                        (if (isTopToTop) fadeThrough(reduceMotion) else hierarchicalPush(reduceMotion))
                            .targetContentEnter
                    },
                    exitTransition = {
                        val isTopToTop = initialState.destination.route in topLevelRoutes &&
                            targetState.destination.route in topLevelRoutes
                        (if (isTopToTop) fadeThrough(reduceMotion) else hierarchicalPush(reduceMotion))
                            .initialContentExit
                    },
                    popEnterTransition = {
                        val isTopToTop = initialState.destination.route in topLevelRoutes &&
                            targetState.destination.route in topLevelRoutes
                        (if (isTopToTop) fadeThrough(reduceMotion) else hierarchicalPop(reduceMotion))
                            .targetContentEnter
                    },
                    popExitTransition = {
                        val isTopToTop = initialState.destination.route in topLevelRoutes &&
                            targetState.destination.route in topLevelRoutes
                        (if (isTopToTop) fadeThrough(reduceMotion) else hierarchicalPop(reduceMotion))
                            .initialContentExit
                    },
                ) {
                    // Inside composable, this is the destination's AnimatedContentScope and it is
                    // the NavBackStackEntry. Both are passed through to the destination's Content.
                    composable("wallet") { WalletDestination(nav).Content(this, it) }
                    composable("data") { DataHomeDestination(nav).Content(this, it) }
                    // Agent Key 管理。
                    composable("wallet/agent-keys") {
                        AgentKeysDestination(nav).Content(this, it)
                    }
                    // 新建 Agent Key。
                    composable("wallet/agent-keys/new") {
                        NewAgentKeyDestination(nav).Content(this, it)
                    }
                    // The one-argument forms on the next two routes reuse this screen with the
                    // "create" or "import" string. All three routes therefore share the same
                    // "钱包管理" title.
                    composable("wallet/manage") { io.talvitia.wallet.ui.WalletManageScreen() }
                    // The home page's create/import entries open wallet management with that dialog.
                    composable("wallet/create") { io.talvitia.wallet.ui.WalletManageScreen("create") }
                    // The route string must match both the composable() key and the RouteTitles
                    // key, or the title falls back to "Talvitia".
                    composable("wallet/import") { io.talvitia.wallet.ui.WalletManageScreen("import") }
                    composable("wallet/history") {
                        io.talvitia.wallet.ui.WalletHistoryScreen()
                    }
                    composable("settings") {
                        SettingsDestination(nav).Content(this, it)
                    }
                    composable("settings/network") {
                        io.talvitia.wallet.ui.NetworkSettingsScreen()
                    }
                    composable("settings/security") {
                        io.talvitia.wallet.ui.SecurityScreen()
                    }
                    // The send page is registered under the wallet path. RouteTitles, rather than
                    // its position in this builder, decides its title.
                    composable("wallet/send") { TransferDestination(nav).Content(this, it) }
                    composable("data/upload") { UploadDataDestination(nav).Content(this, it) }
                    // 链运行状态。
                    composable("settings/chain") { io.talvitia.wallet.ui.ChainStatusScreen() }
                    // 质押委托。
                    composable("settings/staking") {
                        io.talvitia.wallet.ui.StakingScreen()
                    }
                    // 多签钱包。
                    composable("settings/multisig") { io.talvitia.wallet.ui.MultisigScreen() }
                    // 关于。
                    composable("settings/about") { io.talvitia.wallet.ui.AboutScreen() }
                }
            }
        }
        // 底岛：固定在屏幕底部。
        Box(
            Modifier.fillMaxSize().imePadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // On a sub-page selectedTab is "", so the raw route is passed. That route never equals
            // a tab's route, so no tab is highlighted. For example, on "wallet/send" all four tabs
            // show the faint colour.
            BottomBar(
                selected = selectedTab.ifEmpty { route },
                onSelect = { r ->
                    when (r) {
                        // This compares against selectedTab, not the passed route. On a sub-page
                        // selectedTab is "", so tapping any tab, even the one whose path prefixes
                        // the current route, still navigates.
                        selectedTab -> Unit // 点当前 tab 不重导航
                        "wallet" -> nav.popBackStack("wallet", false)
                        else -> nav.navigateTopLevel(r)
                    }
                },
                hazeState = hazeState,
            )
        }
    }
    }
    }
}

/** The bottom-bar tab that [route] is, or "" for a page below the tabs. */
private fun tabOf(route: String): String = if (TopLevelTabs.any { it.first == route }) route else ""

/** Opens a top-level tab: one copy of each tab, each tab's own back stack saved and restored. */
private fun NavHostController.navigateTopLevel(route: String) = navigate(route) {
    // Everything above the start destination ("wallet") is popped, and the popped entries' state
    // is saved. Leaving any tab therefore keeps only wallet beneath the new tab.
    popUpTo(graph.startDestinationId) { saveState = true }
    // launchSingleTop stops a second copy of the same tab from being pushed when that tab is
    // already on top.
    launchSingleTop = true
    // restoreState brings back the state saved for this route by an earlier popUpTo with
    // saveState, if any exists.
    restoreState = true
}

/**
 * 顶岛：玻璃浮岛，位于状态栏下方，行高固定为 [TopBarHeight]。
 * 二级页左侧显示返回键；右侧为钱包芯片或链状态芯片。
 */
@Composable
internal fun TopBar(
    title: String,
    showBack: Boolean,
    onBack: () -> Unit,
    /** 链状态标签，空串时隐藏。 */
    chainLabel: String = "",
    /** 右侧改为可点钱包芯片。 */
    showWallet: Boolean = false,
    onWalletClick: () -> Unit = {},
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // This is the status-bar height. It is applied as padding after glassBar, so the glass
    // background also covers the status-bar area while the row itself starts below it.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The title transition reads this value. When it is true, the title changes with zero-length
    // fades.
    val reduceMotion = rememberReduceMotion()
    Box(
        modifier
            .fillMaxWidth()
            .glassBar(hazeState)
            .padding(top = statusTop),
    ) {
        // 行高钉为 TopBarHeight 并垂直居中，返回键展开/收起时不改变行高。
        Row(
            Modifier.fillMaxWidth().height(TopBarHeight)
                .padding(horizontal = TalvitiaSpace.page),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 返回键仅二级页出现，切页时水平展开/收起。
            AnimatedVisibility(
                visible = showBack,
                enter = fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate)) +
                    expandHorizontally(animationSpec = tweenSize(Motion.STANDARD, Motion.decelerate), clip = false),
                exit = fadeOut(tweenMs(Motion.MICRO, Motion.accelerate)) +
                    shrinkHorizontally(animationSpec = tweenSize(Motion.MICRO, Motion.accelerate), clip = false),
            ) { Row(verticalAlignment = Alignment.CenterVertically) {
            // 外层为 touchMin 大小的触控热区，内部居中放置玻璃圆形按钮。
            Box(
                modifier = Modifier.size(TalvitiaSpace.touchMin).clip(TalvitiaShape.pill)
                    .clickable(onClick = onBack)
                    .semantics { contentDescription = "返回上一页" },
                contentAlignment = Alignment.Center,
            ) {
                // 玻璃圆形按钮本体。
                Box(
                    modifier = Modifier.size(TalvitiaSpace.barButton).clip(TalvitiaShape.pill)
                        .background(TalvitiaColors.glassPanel)
                        .border(1.dp, TalvitiaColors.glassPanelBorder, TalvitiaShape.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    TalvitiaIcon(
                        R.drawable.ic_arrow_back,
                        null,
                        tint = TalvitiaColors.ink,
                        size = TalvitiaIconSize.md,
                    )
                }
            }
            // The gap after the back button is inline minus tight. The gap belongs to the animated
            // Row, so it appears and collapses together with the button.
            Spacer(Modifier.width(TalvitiaSpace.inline - TalvitiaSpace.tight))
            } }
            // 标题：占据剩余宽度，切换时以 AnimatedContent 动画过渡。
            AnimatedContent(
                targetState = title,
                modifier = Modifier.weight(1f),
                // 新标题自下方 1/3 高度滑入并淡入，旧标题向上滑出并淡出；减少动效时瞬时切换。
                transitionSpec = {
                    if (reduceMotion) ContentTransform(fadeIn(tweenMs(0)), fadeOut(tweenMs(0)))
                    else ContentTransform(
                        slideInVertically(tweenOffset(Motion.STANDARD, Motion.decelerate)) { it / 3 } +
                            fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate)),
                        slideOutVertically(tweenOffset(Motion.MICRO, Motion.accelerate)) { -it / 3 } +
                            fadeOut(tweenMs(Motion.MICRO, Motion.accelerate)),
                        sizeTransform = SizeTransform(clip = false),
                    )
                },
                contentAlignment = Alignment.CenterStart,
            ) { t ->
                Text(
                    t,
                    color = TalvitiaColors.ink,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = TalvitiaType.section,
                )
            }
            // On the wallet page only, the wallet chip takes the right-hand slot and the chain
            // chip is not shown at all, even when chainLabel is non-empty.
            if (showWallet) {
                // 钱包页右侧：可点钱包芯片。
                TopBarWalletChip(
                    ctx = rememberWalletCtx(),
                    onManage = onWalletClick,
                )
            } else {
                // 链状态芯片：与标题同行最右，标签非空时淡入并缩放出现。
                AnimatedVisibility(
                    visible = chainLabel.isNotEmpty(),
                    enter = fadeIn(tweenMs(Motion.SLOW, Motion.decelerate)) +
                        scaleIn(animationSpec = tweenMs(Motion.SLOW, Motion.decelerate), initialScale = 0.85f),
                    exit = fadeOut(tweenMs(Motion.MICRO, Motion.accelerate)),
                ) {
                    // This is a pill-shaped chip that uses the same glass fill and 1dp border as
                    // the back button.
                    Box(
                        Modifier.clip(TalvitiaShape.pill)
                            .background(TalvitiaColors.glassPanel)
                            .border(1.dp, TalvitiaColors.glassPanelBorder, TalvitiaShape.pill)
                            .padding(
                                horizontal = TalvitiaSpace.inline,
                                vertical = TalvitiaSpace.tight,
                            ),
                    ) {
                        // The label is cut to its first 14 characters before layout. For example,
                        // a 20-character label shows characters 1 to 14, and the ellipsis appears
                        // only if those 14 still overflow the chip.
                        Text(
                            chainLabel.take(14),
                            color = TalvitiaColors.inkSub,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TalvitiaType.micro,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 底岛：玻璃浮岛，四个 Tab（钱包/数据/密钥/设置）的胶囊栏，居中悬于导航栏之上。
 * 选中 Tab 以品牌色染色。
 */
@Composable
internal fun BottomBar(
    selected: String,
    onSelect: (String) -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Read separately from TalvitiaApp's bottomInset. The bar height plus this spacer form the bar's
    // real footprint, and bottomInset has to stay at least that large.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The same pill shape is passed to glassBar, so the blur and border follow the bar's rounded
    // outline.
    val pill = TalvitiaShape.pill
    // 外层：水平留边，胶囊栏水平居中。
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = BarSideInset),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // widthIn(max) comes before fillMaxWidth. The pill therefore fills the available width but
        // stops at BarMaxWidth, and stays centred by the parent Column.
        Row(
            // 各 tab 平分栏宽，栏宽不超过 BarMaxWidth。
            Modifier
                .widthIn(max = BarMaxWidth).fillMaxWidth()
                .height(BottomBarHeight)
                .glassBar(hazeState, pill),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tabs are destructured as route, label and icon. The route is what onSelect
            // receives and what selected is compared against.
            TopLevelTabs.forEach { (r, label, icon) ->
                val isSel = selected == r
                // 选中图标/标签色补间 + 图标激活时的弹性回弹。
                val color by animateColorAsState(
                    targetValue = if (isSel) TalvitiaColors.brand else TalvitiaColors.inkFaint,
                    animationSpec = tweenColor(Motion.STANDARD),
                    label = "tabTint",
                )
                // The bounce value is driven by isSel and applied as the icon's scale below. Only
                // the icon bounces, not the label.
                val bounce = rememberBounce(isSel)
                // Each tab is an equal-weight column that spans the full bar height. The whole
                // column is the click target, and its semantics expose the tab label to
                // accessibility services because the icon has no description of its own.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelect(r) }
                        .semantics { contentDescription = label },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The icon colour comes from the same animated color as the label, so the icon
                    // and label change tint together.
                    TalvitiaIcon(icon, null,
                        modifier = Modifier.scaleOf(bounce),
                        tint = color, size = TalvitiaIconSize.xl)
                    // This is the fixed gap between the icon and the label. It sits inside
                    // BottomBarHeight, so a larger gap or icon must still fit that height.
                    Spacer(Modifier.height(TalvitiaSpace.tight))
                    // 标签单行，超宽时省略截断。
                    Text(
                        text = label,
                        color = color,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TalvitiaType.navLabel,
                    )
                }
            }
        }
        // 底部留白：导航栏高度 + 间距。
        Spacer(Modifier.height(navBottom + TalvitiaSpace.inline))
    }
}
