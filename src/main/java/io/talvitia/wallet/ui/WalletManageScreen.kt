/*
 * Renders the wallet management page: a scrolling list of stored wallets with their balances, and
 * the dialogs opened from that list. WalletManageScreen fetches every wallet's balance at the same
 * time into two maps keyed by address. It hands those maps and its dialog state holders to
 * WalletManageContent, then shows whichever dialog a non-null holder points to. Rows report
 * overflow-menu picks as plain strings, and the screen matches the "rename", "delete", "mnemonic"
 * and "private" strings to dialogs through the action pair. A dialog closes when its holder is set
 * back to null.
 */
package io.talvitia.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.components.TalvitiaMenu
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.TrailingAction
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletGroups
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 「管理账户」内嵌页。
 */
@Composable
fun WalletManageScreen(openDialog: String = "") {
    val context = LocalContext.current
    val ctx = rememberWalletCtx()
    val toast = LocalToast.current
    // 地址 → 余额（最小单位）；地址 → 错误信息
    val balanceUnits = remember { mutableStateMapOf<String, Long>() }
    val balanceErrors = remember { mutableStateMapOf<String, String>() }
    // Holds the last success text from the rename and delete dialogs and is passed to
    // WalletManageContent.
    val message = remember { mutableStateOf("") }
    // Because remember has no key, openDialog is read only on first composition, so a caller can
    // open the add/import dialog at start but later changes to the argument are ignored.
    val addImportOf = remember { mutableStateOf(openDialog) } // 交给 AddWalletDialogs 读写
    // "select" is never stored here; the row menu handles it directly with ctx.selected.
    val action = remember { mutableStateOf<Pair<String, StoredWallet>?>(null) } // (模式, 目标钱包)
    // Holds the family key whose derive dialog is open; null hides the dialog.
    val addChildOf = remember { mutableStateOf<String?>(null) } // 开子地址弹窗

    // 以「钱包数量 + 选中地址」为 key：删钱包/切换当前钱包都会重拉余额。
    val walletCount = ctx.wallets.size
    // A null selection is also a valid key, so clearing the selection restarts the fetch as well.
    val selectedAddress = ctx.selected.value?.address
    // When either key changes, the running fetch is cancelled and a new round starts. Renaming a
    // wallet changes neither key, so it does not trigger a refetch.
    LaunchedEffect(walletCount, selectedAddress) {
        // coroutineScope waits for all per-wallet launches. Each launch catches its own failures,
        // so one failed request does not cancel the others.
        coroutineScope {
            // Iterates a copy, so changes to ctx.wallets while requests are in flight do not
            // affect this round.
            ctx.wallets.toList().forEach { w ->
                launch {
                    try {
                        // A success stores the balance and clears any earlier error for that
                        // address, so a row that failed in an earlier round shows its balance
                        // again.
                        balanceUnits[w.address] = ctx.api.getAccount(w.address).longOrZero("balance")
                        balanceErrors.remove(w.address)
                    } catch (e: CancellationException) {
                        // Rethrowing lets a restart or leaving the screen actually stop the
                        // request instead of recording the cancellation as an error.
                        throw e
                    } catch (e: Exception) {
                        // Any earlier balance for the address stays in balanceUnits. A null
                        // exception message is stored as "error".
                        balanceErrors[w.address] = e.message ?: "error"
                    }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            // Every wallet, imported ones included, with the create/import and derive entries.
            WalletManageContent(ctx, message, addImportOf, addChildOf, balanceUnits, balanceErrors, toast, context, action)
        }
    }

    // 各类弹窗
    AddWalletDialogs(ctx, addImportOf, { toast.show("账户已更新") }, { toast.show(it) })
    // The dialog receives the family key, and dismissing it clears addChildOf.
    addChildOf.value?.let { fam -> DeriveChildDialog(fam, ctx, { addChildOf.value = null }, { toast.show("已派生新地址") }, { toast.show(it) }) }
    action.value?.let { (mode, target) ->
        when (mode) {
            "rename" -> RenameDialog(target, ctx, { action.value = null }, { message.value = "已重命名" })
            "delete" -> {
                // 删除家族根地址时，列出同家族的其余子地址
                val children = if (with(WalletGroups) { target.getFamily() } == target.address) {
                    WalletGroups.hdFamilies(ctx.wallets.toList())
                        .firstOrNull { it.first == target.address }
                        ?.second
                        ?.map { it.address }
                        ?.filter { it != target.address }
                        ?: emptyList()
                } else {
                    // A non-root target, or a root whose family is not found, passes no extra
                    // addresses.
                    emptyList()
                }
                DeleteDialog(target, ctx, { action.value = null }, { message.value = "已删除 ${target.label}" }, children)
            }
            "mnemonic" -> MnemonicDialog(target, ctx, { action.value = null }, { toast.show(it) })
            "private" -> PrivateKeyDialog(
                target, ctx, { action.value = null },
                { pk -> toast.show("$pk（展示已结束，请尽快存到安全位置）", true) },
            )
        }
    }
}

// 单个钱包行（父地址/子地址通用）：名称+徽章、mono 地址（可点按）、余额文字；末端溢出菜单。子地址左侧细线标示。
@Composable
internal fun WalletManageRow(
    wallet: StoredWallet,
    isCurrent: Boolean,
    isChild: Boolean,
    balanceText: String,
    onClick: () -> Unit,
    onAddressClick: () -> Unit,
    onMenu: (String) -> Unit,
) {
    // 非当前行可点击
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !isCurrent, onClick = onClick)
            .padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.row),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Child rows get a 2dp by 30dp bar in the border colour before the text.
        if (isChild) {
            // 子地址左侧细线
            Box(Modifier.padding(start = TalvitiaSpace.tight, end = TalvitiaSpace.row).width(2.dp).height(30.dp).background(TalvitiaColors.border))
        }
        // weight(1f) takes the remaining width, so the overflow menu stays at the end and long
        // labels and addresses are cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.CenterVertically) {
                Text(wallet.label, style = TalvitiaType.bodyStrong, color = TalvitiaColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A row can show both badges when the current wallet is a child address.
                if (isCurrent) CreamBadge("当前", TalvitiaColors.brandDeep, TalvitiaColors.brandSoft)
                if (isChild) CreamBadge("子地址", TalvitiaColors.inkSub, TalvitiaColors.surfaceSunken)
            }
            // mono 地址，点按回调
            Text(
                wallet.address,
                style = TalvitiaType.mono,
                color = TalvitiaColors.brandDeep,
                modifier = Modifier.clickable(onClick = onAddressClick).padding(top = TalvitiaSpace.tight),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 余额文字
            Text(balanceText, style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
        }
        // isCurrent is passed down so the menu can drop its select entry.
        WalletOverflowMenu(wallet, isCurrent, onMenu)
    }
}

// 行末「更多」溢出菜单：选中（当前条隐藏）/助记词/导出私钥/重命名/删除。
@Composable
private fun WalletOverflowMenu(wallet: StoredWallet, isCurrent: Boolean, onMenu: (String) -> Unit) {
    // Each row keeps its own open/closed state, so opening one menu does not open others.
    var expanded by remember { mutableStateOf(false) }
    // Box 作为菜单锚点
    Box {
        TrailingAction("更多", { expanded = true }, color = TalvitiaColors.inkSub)
        TalvitiaMenu(expanded, { expanded = false }) {
            // The current wallet has no select entry, matching the row click, which is disabled
            // for it.
            if (!isCurrent) {
                // Every item closes the menu before passing its mode string to onMenu.
                DropdownMenuItem(text = { Text("选中", style = TalvitiaType.body, color = TalvitiaColors.ink) }, onClick = {
                    expanded = false; onMenu("select")
                })
            }
            DropdownMenuItem(text = { Text("助记词", style = TalvitiaType.body, color = TalvitiaColors.ink) }, onClick = {
                expanded = false; onMenu("mnemonic")
            })
            DropdownMenuItem(text = { Text("导出私钥", style = TalvitiaType.body, color = TalvitiaColors.ink) }, onClick = {
                expanded = false; onMenu("private")
            })
            DropdownMenuItem(text = { Text("重命名", style = TalvitiaType.body, color = TalvitiaColors.ink) }, onClick = {
                expanded = false; onMenu("rename")
            })
            DropdownMenuItem(text = { Text("删除", style = TalvitiaType.body, color = TalvitiaColors.ink) }, onClick = {
                expanded = false; onMenu("delete")
            })
        }
    }
}
