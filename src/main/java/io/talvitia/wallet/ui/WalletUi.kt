/*
 * Shared Compose pieces for the wallet screens, plus three standalone helpers: a Storage Access
 * Framework file saver, a byte-size formatter and a clipboard copy. `rememberWalletCtx` finds the
 * session view-model through `LocalSession`, or makes a local one, and wraps it in a `WalletCtx`.
 * `WalletChipRow`, `WalletSelector` and `TopBarWalletChip` all read and write `ctx.selected`, and
 * the last two open the same `WalletMenu`. `WalletMenu` groups `ctx.wallets` through
 * `WalletGroups` into HD families and imported keys. `rememberSafSaver` runs one document picker
 * at a time and queues later requests until the running one finishes.
 */
package io.talvitia.wallet.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.TalvitiaMenu
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaIconSize
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.ui.theme.glassPanel
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletGroups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

// Shared wallet selector plus clipboard, byte-format and SAF helpers.

/** The app-wide [SessionViewModel], or null when none is provided. */
val LocalSession: ProvidableCompositionLocal<SessionViewModel?> = compositionLocalOf { null }

/** The app-wide [TransferViewModel], or null when none is provided. */
val LocalTransfers: ProvidableCompositionLocal<TransferViewModel?> = compositionLocalOf { null }

/** Grab the shared [WalletCtx] (session view-model + currently-selected wallet). Without a provided
 *  session a remembered fallback SessionViewModel is created. */
@Composable
fun rememberWalletCtx(): WalletCtx {
    val context = LocalContext.current
    // The fallback is remembered with no key, so it lives only as long as this call site's
    // composition and is not shared with other screens that call this function.
    val sessionVm = LocalSession.current
        ?: remember { SessionViewModel(context.applicationContext as Application) }
    // Keyed on the session, so recompositions return the same `WalletCtx` instance; a different
    // provided session builds a new one.
    return remember(sessionVm) { WalletCtx(sessionVm.store, sessionVm) }
}

/**
 * A fixed pixel stride per chip, not a measured chip width, so the scroll target is only
 * approximate: the chip at index 3 scrolls to 660 px whatever the label lengths are.
 */
private const val ChipStridePx = 220

/** Horizontally scrolling wallet chip row with an optional trailing add chip. */
@Composable
fun WalletChipRow(
    ctx: WalletCtx,
    canSelect: Boolean = true,
    onAdd: (() -> Unit)? = null,
) {
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is matched by address, not by object identity, so a reloaded `StoredWallet`
        // with the same address stays highlighted.
        ctx.wallets.forEachIndexed { index, wallet ->
            val active = ctx.selected.value?.address == wallet.address
            val label = wallet.label
            CreamChip(
                label = label,
                selected = active,
                onClick = { if (canSelect) ctx.selected.value = wallet },
                modifier = Modifier.semantics {
                    contentDescription = if (active) "账户 $label，当前选中" else "切换到账户 $label"
                },
            )
            if (active) {
                // Keyed on the index, so the row scrolls when the active chip first composes or
                // when its position changes, not on every recomposition.
                LaunchedEffect(index) { scroll.animateScrollTo(index * ChipStridePx) }
            }
        }
        // The add chip always comes after all wallet chips, so it sits at the scrolled end of the
        // row.
        if (onAdd != null) {
            CreamChip(
                label = "添加",
                selected = false,
                onClick = onAdd,
                modifier = Modifier.semantics { contentDescription = "添加账户" },
                leadingIcon = R.drawable.ic_plus,
            )
        }
    }
}

/** Saves files through the Storage Access Framework one at a time; further requests queue until
 *  the current document picker returns. The source file is deleted once handled. */
@Composable
fun rememberSafSaver(onSaved: (String) -> Unit, onCancelled: (Int) -> Unit): SafSaver {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The request whose picker is open now; null means no picker is in flight.
    val pending = remember { mutableStateOf<Pair<String, File>?>(null) }
    val queue = remember { ConcurrentLinkedQueue<Pair<String, File>>() }
    // A one-slot holder, so `finish`, which is declared before `pump`, can call whichever pump was
    // installed most recently.
    val pumpHolder = remember { arrayOfNulls<() -> Unit>(1) }
    val busyState = remember { mutableStateOf(false) }

    // `pending` is cleared before the background copy starts. A `save` made during the copy
    // therefore launches its picker at once instead of queueing.
    fun finish(item: Pair<String, File>?, uri: Uri?) {
        pending.value = null
        // A null item has no file to copy or delete, so only the pending state is reset.
        if (item == null) return
        scope.launch(Dispatchers.IO) {
            // Runs on IO. A null `uri` (picker cancelled), a null output stream or any thrown
            // exception all give `saved = false`.
            val saved = if (uri != null) {
                runCatching {
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        FileInputStream(item.second).use { input -> input.copyTo(out) }
                        true
                    } ?: false
                }.getOrDefault(false)
            } else {
                false
            }
            // The source file is deleted whether or not the copy succeeded.
            item.second.delete()
            withContext(Dispatchers.Main) {
                // A save asked for during the copy has opened its picker already and stays busy.
                busyState.value = pending.value != null
                // A failed or cancelled save reports a count of 1, the same callback the drain
                // path uses with its own count.
                if (saved) onSaved(item.first) else onCancelled(1)
                // Moves the queue forward. When the queue is empty, `busyState` has already fallen
                // to false above.
                if (queue.isNotEmpty()) pumpHolder[0]?.invoke()
            }
        }
    }

    // `CreateDocument` gets the suggested file name as its launch input and returns the chosen
    // `Uri`, or null when the user cancels.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val item = pending.value
        // With no request in flight and items still queued, every queued file is deleted and
        // reported together. For example, two queued items lead to one `onCancelled(2)`. With
        // nothing pending and nothing queued, `finish` only resets the state.
        if (item == null && queue.isNotEmpty()) {
            // No request in flight: drop everything still queued.
            var dropped = 0
            while (true) {
                val next = queue.poll()
                if (next == null) {
                    onCancelled(dropped)
                    break
                }
                next.second.delete()
                dropped++
            }
        } else {
            finish(item, uri)
        }
    }

    // Takes one item at most. `pending` and `busy` are set before `launch`, so the result callback
    // finds the item.
    val pump: () -> Unit = remember(queue, launcher) {
        {
            val next = queue.poll()
            if (next != null) {
                pending.value = next
                busyState.value = true
                launcher.launch(next.first)
            }
        }
    }
    // Reassigned on every composition, so `finish` always reaches a pump built around the current
    // launcher.
    pumpHolder[0] = pump

    // `busy` reads Compose state, so composables that read it recompose when it changes.
    return remember(queue, pumpHolder) {
        object : SafSaver {
            override val busy: Boolean
                get() = busyState.value

            override fun save(fileName: String, file: File) {
                // Launches directly only when nothing is pending and nothing is queued. Otherwise
                // the request joins the tail of the queue, which keeps requests in first-in,
                // first-out order.
                if (pending.value == null && queue.isEmpty()) {
                    pending.value = fileName to file
                    busyState.value = true
                    launcher.launch(fileName)
                } else {
                    queue.add(fileName to file)
                }
            }
        }
    }
}

/** Human-readable size with decimal (1000-based) units. */
fun formatBytes(bytes: Long): String = when {
    // `Locale.US` keeps the decimal separator a dot. Example: 1_500_000 falls into the MB branch,
    // giving 1.5 and "1.50 MB".
    bytes >= 1_000_000_000L -> String.format(Locale.US, "%.2f GB", bytes / 1e9)
    bytes >= 1_000_000L -> String.format(Locale.US, "%.2f MB", bytes / 1e6)
    // The thresholds are inclusive, so 1_000 gives "1.0 KB" while 999 gives "999 B". Negative
    // values also reach the plain-bytes branch.
    bytes >= 1_000L -> String.format(Locale.US, "%.1f KB", bytes / 1000.0)
    else -> "$bytes B"
}

/** Copy [text] to clipboard and say so. A sensitive copy is tagged `EXTRA_IS_SENSITIVE`
 *  (API 33+) and best-effort cleared after 45 s, guarded so it only wipes if the clipboard
 *  still holds exactly our copy. `onCopied(message)` receives the caption to show. */
fun copyText(context: Context, text: String, sensitive: Boolean = false, onCopied: (String) -> Unit = {}) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("talvitia", text)
    // The sensitive flag is set as a clip-description extra only on API 33 and above. On older
    // versions a sensitive copy relies on the delayed clear alone.
    if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
    }
    cm.setPrimaryClip(clip)
    if (sensitive) {
        // Posts to the main looper, so the check below runs on the main thread about 45 seconds
        // later.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching {
                // The guard compares text only: an empty clip or different text skips the clear,
                // while the same text copied again from elsewhere would still be cleared.
                // `runCatching` swallows any failure while reading or clearing the clipboard.
                if (cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() != text) {
                    return@runCatching // something else has been copied since — leave it alone
                }
                // `clearPrimaryClip` exists only from API 28. Earlier versions overwrite the clip
                // with an empty one instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
                else cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }, 45_000L)
    }
    // The caption is passed on every call, sensitive or not.
    onCopied("已复制到剪贴板")
}

/** Card showing the selected wallet (label + short address) that opens [WalletMenu]. */
@Composable
fun WalletSelector(ctx: WalletCtx, onManage: (() -> Unit)? = null) {
    // The open flag is local, so each selector card keeps its own menu state.
    var open by remember { mutableStateOf(false) }
    val selected = ctx.selected.value
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .glassPanel(TalvitiaShape.block)
                .clickable { open = true }
                .padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.row),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = selected?.label ?: "选择账户",
                    style = TalvitiaType.bodyStrong,
                    color = TalvitiaColors.ink,
                )
                Text(
                    text = selected?.let {
                        // Shows the first 8 and last 6 characters joined by an ellipsis. A
                        // 42-character address becomes 15 characters.
                        it.address.take(8) + "…" + it.address.takeLast(6)
                    } ?: "暂无账户",
                    style = TalvitiaType.micro,
                    fontFamily = FontFamily.Monospace,
                    color = TalvitiaColors.inkFaint,
                )
            }
            Text(
                text = "切换",
                style = TalvitiaType.captionStrong,
                color = TalvitiaColors.brandDeep,
            )
            Spacer(Modifier.width(TalvitiaSpace.tight))
            TalvitiaIcon(R.drawable.ic_chevron_down, contentDescription = null, size = 16.dp, tint = TalvitiaColors.brandDeep)
        }
        // Composed inside the same `Box` as the card, so the dropdown anchors to it. It takes 92%
        // of the available width.
        WalletMenu(
            expanded = open,
            onDismiss = { open = false },
            ctx = ctx,
            onManage = onManage,
            modifier = Modifier.fillMaxWidth(0.92f),
        )
    }
}

/** The wallet dropdown itself, shared by [TopBarWalletChip] and [WalletSelector]: mnemonic
 *  families, imported keys and an optional "manage wallets" entry. */
@Composable
fun WalletMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    ctx: WalletCtx,
    onManage: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val selected = ctx.selected.value
    TalvitiaMenu(expanded = expanded, onDismiss = onDismiss, modifier = modifier) {
        // The menu works on a list copy of `ctx.wallets` taken when its content composes.
        val wallets = ctx.wallets.toList()
        val families = WalletGroups.hdFamilies(wallets)
        val imported = WalletGroups.imported(wallets)

        if (families.isNotEmpty()) {
            Text(
                text = "助记词钱包",
                modifier = Modifier.padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.inline),
                style = TalvitiaType.micro,
                color = TalvitiaColors.inkFaint,
            )
            // When `familyRoot` returns no wallet for the root address, the header falls back to
            // the first 8 characters of that address.
            families.forEach { (rootAddress, family) ->
                val rootLabel = WalletGroups.familyRoot(wallets, rootAddress)?.label
                    ?: rootAddress.take(8)
                // A leading em space indents the family header under the section title, and the
                // header shows the family's address count.
                Text(
                    text = "\u2003$rootLabel · ${family.size} 个地址",
                    modifier = Modifier.padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.tight),
                    style = TalvitiaType.captionStrong,
                    color = TalvitiaColors.inkSub,
                )
                // Every family member other than the root itself is marked as a child, which
                // `WalletMenuItem` indents by 16 dp.
                family.forEach { wallet ->
                    WalletMenuItem(
                        wallet = wallet,
                        isChild = wallet.address != rootAddress,
                        current = selected,
                        onClick = {
                            ctx.selected.value = wallet
                            onDismiss()
                        },
                    )
                }
            }
        }

        // The divider appears only when imported keys exist, so a menu with only HD families has
        // no extra line.
        if (imported.isNotEmpty()) {
            HorizontalDivider(color = TalvitiaColors.divider)
            Text(
                text = "导入的私钥",
                modifier = Modifier.padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.inline),
                style = TalvitiaType.micro,
                color = TalvitiaColors.inkFaint,
            )
            imported.forEach { wallet ->
                WalletMenuItem(
                    wallet = wallet,
                    isChild = false,
                    current = selected,
                    onClick = {
                        ctx.selected.value = wallet
                        onDismiss()
                    },
                )
            }
        }

        if (onManage != null) {
            HorizontalDivider(color = TalvitiaColors.divider)
            // The menu closes before `onManage` runs, so navigation does not leave the dropdown
            // showing.
            DropdownMenuItem(
                text = { Text("钱包管理", color = TalvitiaColors.brandDeep) },
                onClick = { onDismiss(); onManage() },
            )
        }
    }
}

/** Compact top-bar wallet switcher: a pill showing the selected account + chevron that opens
 *  [WalletMenu]. */
@Composable
fun TopBarWalletChip(ctx: WalletCtx, onManage: (() -> Unit)? = null) {
    var open by remember { mutableStateOf(false) }
    val selected = ctx.selected.value
    Box(contentAlignment = Alignment.TopStart) {
        // The pill's height is the minimum touch size, and the whole pill is the click target and
        // the accessibility node.
        Row(
            modifier = Modifier
                .height(TalvitiaSpace.touchMin)
                .clip(TalvitiaShape.pill)
                .background(TalvitiaColors.glassPanel)
                .border(1.dp, TalvitiaColors.glassPanelBorder, TalvitiaShape.pill)
                .clickable { open = true }
                .padding(horizontal = TalvitiaSpace.row)
                .semantics { contentDescription = "切换账户" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TalvitiaIcon(R.drawable.ic_tab_wallet, contentDescription = null, size = TalvitiaIconSize.xs, tint = TalvitiaColors.brandDeep)
            Spacer(Modifier.width(TalvitiaSpace.tight))
            // The label is capped at 132 dp and one line, with an ellipsis, so long names cannot
            // widen the top bar.
            Text(
                text = selected?.label ?: "选择账户",
                style = TalvitiaType.captionStrong,
                color = TalvitiaColors.ink,
                modifier = Modifier.widthIn(max = 132.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Spacer(Modifier.width(TalvitiaSpace.tight))
            TalvitiaIcon(R.drawable.ic_chevron_down, contentDescription = null, size = TalvitiaIconSize.xs, tint = TalvitiaColors.inkSub)
        }
        // Unlike `WalletSelector`, no width modifier is passed, so the menu keeps `TalvitiaMenu`'s
        // default sizing.
        WalletMenu(expanded = open, onDismiss = { open = false }, ctx = ctx, onManage = onManage)
    }
}

/**
 * Renders one wallet row with its label and short address. A check mark appears only when the
 * current selection has the same address.
 */
@Composable
private fun WalletMenuItem(
    wallet: StoredWallet,
    isChild: Boolean,
    current: StoredWallet?,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = if (isChild) 16.dp else 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(wallet.label, style = TalvitiaType.callout, color = TalvitiaColors.ink)
                    Text(
                        wallet.address.take(8) + "…" + wallet.address.takeLast(6),
                        style = TalvitiaType.micro,
                        fontFamily = FontFamily.Monospace,
                        color = TalvitiaColors.inkFaint,
                    )
                }
                if (current?.address == wallet.address) {
                    TalvitiaIcon(R.drawable.ic_check, contentDescription = "当前账户", size = 16.dp, tint = TalvitiaColors.brandDeep)
                }
            }
        },
        onClick = onClick,
    )
}
