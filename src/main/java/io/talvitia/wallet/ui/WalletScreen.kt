/*
 * Draws the wallet home screen and the transaction and token rows it shares with other screens.
 * WalletScreen keeps snapshot state for the whole page: balances and errors keyed by wallet
 * address, the token list, a loading flag and a token error. Its refresh lambda launches
 * refreshWalletData to fill that state. The LaunchedEffect runs refresh whenever the wallet count
 * or the selected address changes. The child composables only read that state or call back into
 * refresh, onNavigate or NodeConfig. HistoryRow decides whether a transfer is outgoing by
 * comparing the normalized related address with the caller's address.
 */
package io.talvitia.wallet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.ui.anim.animatedLong
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.anim.rememberReduceMotion
import io.talvitia.wallet.ui.components.ActionTile
import io.talvitia.wallet.ui.components.EmptyState
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.TalvitiaStatus
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.HeroCard
import io.talvitia.wallet.ui.components.IconBullet
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.QrCodeView
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SkeletonCard
import io.talvitia.wallet.ui.components.StatusRow
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Route strings passed to onNavigate are "wallet/send", "wallet/history", "wallet/manage",
 * "wallet/create" and "wallet/import". Only hideBalance uses rememberSaveable, so the other
 * remembered state is rebuilt empty after the composition is recreated and is filled again by the
 * effect.
 */
@Composable
fun WalletScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val toast = LocalToast.current
    val ctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    // A missing key and a stored null both read as null here, and either one means "balance
    // unknown". An unknown balance hides the amount and shows the node warning.
    val balanceUnits = remember { mutableStateMapOf<String, Long?>() }
    // Holds the error text per wallet address. NodeWarning shows the first 24 characters of the
    // selected wallet's entry.
    val balanceErrors = remember { mutableStateMapOf<String, String>() }
    // Collecting the StateFlow recomposes the screen when the node URL changes, which keeps the
    // default-node check and the displayed URL current.
    val currentNodeUrl = NodeConfig.urlState.collectAsState()
    // This is a snapshot list, so in-place edits such as applyTokens' clear-then-add trigger
    // recomposition without replacing the list instance.
    val tokens = remember { mutableStateListOf<JsonObject>() }
    val showReceive = remember { mutableStateOf(false) }
    var hideBalance by rememberSaveable { mutableStateOf(false) }
    rememberReduceMotion()
    val message = remember { mutableStateOf("") }
    // The loading flag and tokenError together choose between the skeleton, the error card, the
    // empty card and the token list further down.
    val loading = remember { mutableStateOf(false) }
    val tokenError = remember { mutableStateOf("") }

    // Reloads balances of all wallets and the token list of the selected one.
    val refresh = remember<() -> Unit>(scope, ctx) {
        {
            scope.launch {
                refreshWalletData(ctx, balanceUnits, balanceErrors, tokens, loading, tokenError)
            }
        }
    }

    // The effect also runs once on first composition. Because refresh launches into the
    // composition scope rather than the effect's own coroutine, a restart of this effect does not
    // cancel a load that is already running.
    LaunchedEffect(ctx.wallets.size, ctx.selected.value?.address) {
        refresh()
    }

    // The whole page is a single scrolling Column with no lazy list, which is why TokenList caps
    // how many rows it draws.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                if (message.value.isNotEmpty()) {
                    SurfaceCard(
                        contentPadding = PaddingValues(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.row),
                        warning = true,
                    ) {
                        WalletMessage(message)
                    }
                }
                val wallet = ctx.selected.value
                if (wallet == null) {
                    SurfaceCard {
                        NoWalletCard(onNavigate)
                    }
                } else {
                    // Reads the balance for the selected wallet only. Other wallets' entries stay
                    // in the map unused by this screen.
                    val units = balanceUnits[wallet.address]
                    // The animation is fed 0 when the balance is unknown, so it always receives a
                    // Long. In that case its value is not shown.
                    val animated = animatedLong(units ?: 0L)
                    // Hiding takes precedence over an unknown balance. With hideBalance true and
                    // units null, the mask is shown, not the empty text.
                    val balanceText = if (hideBalance) {
                        "✱✱✱✱✱✱"
                    } else if (units == null) {
                        ""
                    } else {
                        formatAssetUnits(animated) + ""
                    }
                    HeroCard(
                        wallet.label,
                        balanceText,
                        hideBalance,
                        { hideBalance = !hideBalance },
                        shortAddress(wallet.address),
                        { copyText(context, wallet.address) { toast.show(it) } },
                        {
                            // trimEnd removes any trailing slash from the base, so the path joins
                            // with exactly one slash: base + "/accounts/" + address.
                            val uri = Uri.parse("https://explorer.example/".trimEnd('/') + "/accounts/" + wallet.address)
                            // startActivity throws when no app can handle ACTION_VIEW for the URI.
                            // The failure is caught and reported as a toast instead of crashing.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }.onFailure { toast.show("无法打开浏览器", true) }
                        },
                        Modifier.enterFade(0),
                    )
                    if (units == null) {
                        // Trailing slashes are trimmed before comparing, so a stored URL that
                        // differs from DEFAULT_URL only by a trailing slash counts as the default.
                        val isDefault = currentNodeUrl.value.trimEnd('/') == NodeConfig.DEFAULT_URL
                        SurfaceCard(contentPadding = PaddingValues(0.dp), warning = true) {
                            NodeWarning(
                                balanceErrors, wallet, isDefault, context, toast, scope, refresh, currentNodeUrl,
                            )
                        }
                    }
                }

                // Each of the four tiles has weight 1f, so they share the row width equally. Their
                // stagger values run 1 to 4 from left to right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
                ) {
                    ActionTile(
                        R.drawable.ic_upload, "", { onNavigate("wallet/send") }, true, 1, Modifier.weight(1f),
                    )
                    ActionTile(
                        R.drawable.ic_download, "", { showReceive.value = true },
                        staggerIndex = 2, modifier = Modifier.weight(1f),
                    )
                    ActionTile(
                        R.drawable.ic_history, "", { onNavigate("wallet/history") },
                        staggerIndex = 3, modifier = Modifier.weight(1f),
                    )
                    ActionTile(
                        R.drawable.ic_tab_wallet, "", { onNavigate("wallet/manage") },
                        staggerIndex = 4, modifier = Modifier.weight(1f),
                    )
                }

                // The token section needs a selected wallet, because the tokens belong to that
                // wallet.
                if (wallet != null) {
                    SectionHeader("") {
                        SectionHeaderContent(onNavigate, refresh)
                    }
                    // The order of these checks matters. The skeleton appears only while loading
                    // with no tokens yet, and the error card only when no tokens are present. A
                    // reload or a failure while tokens are already listed keeps showing the
                    // existing list.
                    if (loading.value && tokens.isEmpty()) {
                        repeat(2) { SkeletonCard(1) }
                    } else if (tokenError.value.isNotEmpty() && tokens.isEmpty()) {
                        SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                            TokensErrorCard(refresh, tokenError)
                        }
                    } else if (tokens.isEmpty()) {
                        SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                            EmptyTokensContent()
                        }
                    } else {
                        SurfaceCard(
                            contentPadding = PaddingValues(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.tight),
                        ) {
                            TokenList(tokens)
                        }
                    }
                }
                Text("", color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
            }
        }
    }

    // The dialog sits outside the scrolling column. The non-null check here is what makes the !!
    // on the next line hold within this composition.
    if (showReceive.value && ctx.selected.value != null) {
        val w = ctx.selected.value!!
        ReceiveDialog(w, context, toast, showReceive)
    }
}

/**
 * The early return repeats the caller's check, so this can be placed without a guard of its own.
 */
@Composable
internal fun WalletMessage(message: MutableState<String>) {
    if (message.value.isEmpty()) return
    Text(message.value, color = TalvitiaColors.danger, style = TalvitiaType.bodyStrong)
}

@Composable
internal fun NoWalletCard(onNavigate: (String) -> Unit) {
    // The primary action opens wallet creation. The secondary action opens import, shown with the
    // upload icon.
    EmptyState(R.drawable.ic_wallet, "",
        "", "", {
            onNavigate("wallet/create")
        }, stringResource(R.string.action_import_wallet), {
            onNavigate("wallet/import")
        }, secondaryLeading = R.drawable.ic_upload)
}


// ── Token list ────────────────────────────────────────────────────────────

@Composable
internal fun EmptyTokensContent() {
    Column {
        StatusRow(TalvitiaStatus.NEUTRAL, "", "")
        Text(
            stringResource(R.string.txdetail_no_data),
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.bodyStrong,
        )
    }
}

/**
 * The retry button calls onRetry directly; in WalletScreen that is the shared refresh lambda. A
 * blank lastError falls back to the empty text.
 */
@Composable
internal fun TokensErrorCard(onRetry: () -> Unit, lastError: MutableState<String>) {
    Column {
        StatusRow(
            TalvitiaStatus.NEUTRAL,
            "",
            stringResource(R.string.load_failed),
            trailing = {
                Button(
                    onClick = onRetry,
                    shape = TalvitiaShape.control,
                    contentPadding = PaddingValues(
                        horizontal = TalvitiaSpace.inline,
                        vertical = TalvitiaSpace.hairline,
                    ),
                ) {
                    Text("",
                        style = TalvitiaType.micro)
                }
            },
        )
        Text(
            lastError.value.ifBlank { "" },
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.bodyStrong,
        )
    }
}

@Composable
internal fun TokenList(tokens: List<JsonObject>) {
    Column {
        // Draws at most 8 rows. For example, 11 tokens give 8 rows, 7 dividers and a footer
        // reading 共 11 个.
        val limit = if (tokens.size > 8) 8 else tokens.size
        repeat(limit) { idx ->
            TokenRow(tokens[idx], fadeDelay = idx)
            // A divider goes between rows only, never after the last drawn row.
            if (idx != limit - 1) {
                HorizontalDivider(color = TalvitiaColors.divider)
            }
        }
        // The count footer appears only when the list was cut off at the limit.
        if (tokens.size > limit) {
            Spacer(Modifier.padding(vertical = TalvitiaSpace.hairline))
            Text(
                "共 ${tokens.size} 个",
                style = TalvitiaType.micro, color = TalvitiaColors.inkFaint,
                modifier = Modifier.fillMaxWidth().animateContentSize(),
            )
        }
    }
}

@Composable
internal fun NodeWarning(
    balanceErrors: MutableMap<String, String>, wallet: StoredWallet, isDefault: Boolean,
    context: Context, toast: TalvitiaToast, scope: CoroutineScope,
    refreshWallet: () -> Unit, url: State<String>,
) {
    Column {
        StatusRow(TalvitiaStatus.WARN, "", "")
        // Shows up to 24 characters of the recorded error for this wallet, always followed by an
        // ellipsis. When no error is recorded, the fallback word is shown instead.
        Text(
            "当前节点可能尚未同步到本地钱包公钥，余额会显示为待同步。\n\n节点：${balanceErrors[wallet.address]?.take(24) ?: "节点"}…",
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.bodyStrong,
        )
        Spacer(Modifier.padding(vertical = TalvitiaSpace.hairline))
        StatusRow(TalvitiaStatus.NEUTRAL, "", "")
        TextButton(onClick = {
            copyText(context, wallet.address) { toast.show(it) }
        }) {
            LabeledIcon(R.drawable.ic_copy, "复制地址",
                style = TalvitiaType.bodyStrong,
                color = TalvitiaColors.brandDeep)
        }
        // refreshWallet is called right after the launch returns, without waiting for setUrl to
        // finish.
        TextButton(onClick = {
            scope.launch { NodeConfig.setUrl(context, NodeConfig.DEFAULT_URL) }
            refreshWallet()
        }) {
            Text("",
                style = TalvitiaType.bodyStrong, color = TalvitiaColors.brandDeep)
        }
        TextButton(onClick = {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://explorer.example/".trimEnd('/') + "/accounts/${wallet.address}")))
            }.onFailure { toast.show("无法打开浏览器", true) }
        }) {
            Text("",
                style = TalvitiaType.bodyStrong,
                color = TalvitiaColors.brandDeep)
        }
        // The reset option appears only when the current URL does not match the default after
        // trimming.
        if (!isDefault) {
            TextButton(onClick = {
                scope.launch { NodeConfig.resetSelected(context) }
                refreshWallet()
            }) {
                Text("",
                    style = TalvitiaType.bodyStrong, color = TalvitiaColors.brandDeep)
            }
        }
        Text(
            "自定义节点依赖你的同步状态；专用链默认节点：${NodeConfig.DEFAULT_URL}",
            color = TalvitiaColors.inkFaint,
            style = TalvitiaType.micro,
            modifier = Modifier.animateContentSize(),
        )
        Text("当前节点:", style = TalvitiaType.micro, color = TalvitiaColors.inkFaint)
        // Shows the trimmed current URL, or DEFAULT_URL when the stored value is blank.
        Text(url.value.trimEnd('/').ifBlank { NodeConfig.DEFAULT_URL },
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.code,
        )
    }
}

/**
 * Replaces the contents in place, so the snapshot list held by the screen keeps its identity. src
 * must not be dst itself, because clear would empty it before addAll runs and leave it empty.
 */
internal fun applyTokens(dst: MutableList<JsonObject>, src: List<JsonObject>) {
    dst.clear(); dst.addAll(src)
}

@Composable
internal fun SectionHeaderContent(onNavigate: (String) -> Unit, refreshWallet: () -> Unit) {
    // Only refreshWallet is wired here. onNavigate is not called.
    TextButton(onClick = refreshWallet) {
        Text("", style = TalvitiaType.micro,
            color = TalvitiaColors.brandPrimary)
    }
}

/**
 * visible is the same flag WalletScreen sets to open the dialog. onDismiss clears it, and
 * onConfirm copies the address with a toast.
 */
@Composable
internal fun ReceiveDialog(
    wallet: StoredWallet, context: Context,
    toast: TalvitiaToast, visible: MutableState<Boolean>,
) {
    TalvitiaDialog(
        onDismiss = { visible.value = false },
        title = "" + wallet.label,
        body = "对方扫码或复制地址后转账；转账前请核对完整地址。",
        confirmText = "",
        onConfirm = { copyText(context, wallet.address) { toast.show(it) } },
        cancelText = "",
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The QR code encodes the bare address, and the full address is printed below it so it
            // can be checked by eye.
            QrCodeView(wallet.address, "" + wallet.label + "")
            Spacer(Modifier.height(TalvitiaSpace.inline))
            Text(
                wallet.address,
                style = TalvitiaType.monoStrong,
                color = TalvitiaColors.brandDeep,
            )
        }
    }
}


// ── Shared ───────────────────────────────────────────────────────────────

@Composable
fun HistoryRow(
    tx: JsonObject,
    myAddress: String,
    onClick: (() -> Unit)? = null,
    fadeDelay: Int = 0,
) {
    // A record without event_type draws nothing.
    val eventType = tx.str("event_type") ?: return
    val payload = tx["payload"] as? JsonObject
    // created_at_unix arrives as a string. A missing or non-numeric value gives an empty time
    // rather than failing.
    val time = tx.str("created_at_unix")?.toLongOrNull()?.let(::formatEpochUnix).orEmpty()
    val block = tx.str("block_height").orEmpty()
    val enter = Modifier.enterFade(fadeDelay)
    val clickableModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Any event type other than "transfer" gets a generic row with a file icon, the type name and
    // the related address, then returns before the transfer logic.
    if (eventType != "transfer") {
        Row(
            modifier = enter.fillMaxWidth().padding(vertical = TalvitiaSpace.row).then(clickableModifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBullet(R.drawable.ic_file, TalvitiaColors.inkSub, TalvitiaColors.surfaceSunken)
            Spacer(Modifier.width(TalvitiaSpace.row))
            Column(Modifier.weight(1f)) {
                Text(
                    eventType,
                    color = TalvitiaColors.ink,
                    style = TalvitiaType.bodyStrong,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    time + "" + block,
                    color = TalvitiaColors.inkSub,
                    style = TalvitiaType.micro,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                shortAddress(tx.str("related_address").orEmpty()),
                style = TalvitiaType.code,
                color = TalvitiaColors.inkSub,
                maxLines = 1,
            )
        }
        return
    }

    // The amount is 0 when the payload or its amount field is missing.
    val amount = payload?.longOrZero("amount") ?: 0L
    val related = remember(tx) { tx.str("related_address").orEmpty() }
    // The related address being ours marks the transfer as sent.
    val outgoing = remember(myAddress, related) {
        // Only related is normalized; myAddress is compared as given, so callers must pass it
        // already normalized. An empty related address never counts as outgoing.
        related.isNotEmpty() && Crypto.normalizeAddress(related) == myAddress
    }
    // For an outgoing transfer, the other side is counterparty_address. For an incoming one, it is
    // the related address itself.
    val counterparty = if (outgoing) tx.str("counterparty_address").orEmpty() else related

    Row(
        modifier = enter.fillMaxWidth().padding(vertical = TalvitiaSpace.row).then(clickableModifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sign, icon, colours and label all switch on the same outgoing flag, so a row is
        // drawn entirely as sent or entirely as received.
        val dir = if (outgoing) "-" else "+"
        val label = if (outgoing) "" else ""
        IconBullet(
            if (outgoing) R.drawable.ic_upload else R.drawable.ic_download,
            if (outgoing) TalvitiaColors.accent else TalvitiaColors.brandDeep,
            if (outgoing) TalvitiaColors.accentSoft else TalvitiaColors.brandSoft,
        )
        Spacer(Modifier.width(TalvitiaSpace.row))
        Column(Modifier.weight(1f)) {
            Text(
                label + shortAddress(counterparty),
                color = TalvitiaColors.ink,
                style = TalvitiaType.bodyStrong,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                time + "" + block,
                color = TalvitiaColors.inkSub,
                style = TalvitiaType.micro,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(TalvitiaSpace.inline))
        Text(
            dir + formatGf(amount) + "",
            color = if (outgoing) TalvitiaColors.danger else TalvitiaColors.brandDeep,
            style = TalvitiaType.money,
            maxLines = 1,
        )
    }
}

@Composable
internal fun TokenRow(token: JsonObject, fadeDelay: Int = 0) {
    // A blank symbol becomes "TOKEN". A blank name falls back to the shortened token address.
    val symbol = token.str("symbol").orEmpty().ifBlank { "TOKEN" }
    val name = token.str("name").orEmpty().ifBlank { shortAddress(token.str("address").orEmpty()) }
    // The balance stays a raw string, "0" when absent, and formatTokenAmount formats it for
    // display.
    val rawBalance = token.str("balance") ?: "0"
    Row(
        modifier = Modifier.enterFade(fadeDelay).fillMaxWidth().padding(vertical = TalvitiaSpace.row),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(TalvitiaSpace.bullet)
                .clip(TalvitiaShape.pill)
                .background(TalvitiaColors.brandSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The round badge shows the first character of the symbol, upper-cased.
            Text(
                symbol.take(1).uppercase(),
                color = TalvitiaColors.brandDeep,
                style = TalvitiaType.bodyStrong,
            )
        }
        Spacer(Modifier.width(TalvitiaSpace.row))
        Column(Modifier.weight(1f)) {
            Text(
                symbol,
                color = TalvitiaColors.ink,
                style = TalvitiaType.bodyStrong,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The second line is skipped only when name is empty after the fallback.
            if (name.isNotEmpty()) {
                Text(
                    name,
                    color = TalvitiaColors.inkSub,
                    style = TalvitiaType.micro,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(TalvitiaSpace.inline))
        Text(
            "${formatTokenAmount(rawBalance)} $symbol",
            color = TalvitiaColors.ink,
            style = TalvitiaType.money,
            maxLines = 1,
        )
    }
}

/** An icon before its label, inside a text button. */
@Composable
private fun LabeledIcon(icon: Int, text: String, style: TextStyle, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.tight)) {
        // The icon has no content description, so the text beside it is what carries the meaning.
        TalvitiaIcon(icon, null, tint = color, size = 16.dp)
        Text(text, style = style, color = color)
    }
}
