/*
 * Compose dialogs for adding, backing up, exporting, renaming, deleting and deriving wallet
 * accounts. AddWalletDialogs is driven by the `open` string state: "create" and "import" each show
 * a form whose confirm button launches addWalletBackupAction or addWalletImport on a
 * composition-scoped coroutine, with a `busy` flag blocking repeat taps. The create flow hands
 * over the shared `generated` state, and a backup pane appears whenever it holds keys and words;
 * the wallet is saved only through saveWalletAction from that pane. The mnemonic and private-key
 * dialogs read their secret on Dispatchers.IO inside a LaunchedEffect keyed by the wallet address,
 * draw nothing until the read finishes, and then call SecureWindow. Rename and delete write
 * through ctx.store and call ctx.reloadWallets before they dismiss and notify.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.WalletKeys
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.SecretField
import io.talvitia.wallet.ui.components.SecureWindow
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AddWalletDialogs(
    ctx: WalletCtx,
    open: MutableState<String>,
    onChanged: () -> Unit,
    onNotice: (String) -> Unit = {}
) {
    // Coroutines launched from the confirm handlers run in this scope, so they are cancelled when
    // AddWalletDialogs leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the keys and words between generating and saving. It is remembered outside the
    // "create" branch, so it outlives that dialog closing. A non-null value opens the backup pane,
    // and setting it back to null closes the pane.
    val generated = remember { mutableStateOf<Pair<WalletKeys, List<String>>?>(null) }
    val walletLabel = remember { mutableStateOf("") }   // captured at generate time

    // State remembered inside this branch is forgotten once `open` moves off "create", so
    // reopening the dialog starts with an empty label and no error.
    if (open.value == "create") {
        val label = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        TalvitiaDialog(
            onDismiss = { open.value = "" },
            title = "创建新钱包",
            body = "生成本地密钥并派生新账户；助记词会当场展示一次，必须立刻备份。",
            confirmText = if (busy.value) "生成中…" else "生成",
            onConfirm = {
                if (!busy.value) {
                    // Setting busy before launching makes a second tap fail the check above and
                    // disables the button before the coroutine has even started.
                    busy.value = true
                    scope.launch { addWalletBackupAction(generated, open, label, walletLabel, err, busy) }
                }
            },
            confirmEnabled = Crypto.isWordlistReady && !busy.value
        ) {
            GlassTextField(value = label.value, onValueChange = { label.value = it }, label = "账户名称（可选）")
            // An empty string means no error; any non-empty text is shown in the danger colour.
            if (err.value.isNotEmpty()) {
                Spacer(Modifier.height(TalvitiaSpace.inline))
                Text(err.value, color = TalvitiaColors.danger, style = TalvitiaType.micro)
            }
        }
    }

    // As with "create", this branch's state is forgotten when the dialog closes, so the kind
    // resets to the mnemonic, the index to "0" and the input to empty.
    if (open.value == "import") {
        val kind = remember { mutableStateOf("助记词") }   // 助记词 / 私钥
        val input = remember { mutableStateOf("") }
        // 助记词 only: the account index n. 0 = first account; MetaMask's 2nd account is 1.
        val childIndex = remember { mutableStateOf("0") }
        val err = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        TalvitiaDialog(
            onDismiss = { open.value = "" },
            title = "导入钱包",
            body = "助记词或私钥仅加密保存在本机，不会上链",
            confirmText = if (busy.value) "导入中…" else "导入",
            onConfirm = {
                if (!busy.value) {
                    // Same guard as create: busy flips synchronously so only one import coroutine
                    // can be in flight.
                    busy.value = true
                    scope.launch { 
                        // Every form state is passed by reference, so addWalletImport can write
                        // err and busy back into this dialog.
                        addWalletImport(ctx, open, onChanged, onNotice, kind, input, childIndex, err, busy) 
                    }
                }
            },
            confirmEnabled = input.value.isNotBlank() && !busy.value
        ) {
            // Two-chip segmented type picker.
            val kinds = listOf("助记词", "私钥")
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip sits in an equal-weight cell, so the two options split the row
                    // evenly. Picking one also clears any stale error.
                    kinds.forEach { k ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            CreamChip(k, kind.value == k, { kind.value = k; err.value = "" })
                        }
                    }
                }
                Spacer(Modifier.height(TalvitiaSpace.card))
                // The input layout follows the kind: up to 3 lines for a mnemonic, and a single
                // monospace line for a private key. Any edit clears the error.
                GlassTextField(
                    value = input.value, onValueChange = { input.value = it; err.value = "" },
                    label = when (kind.value) { "私钥" -> "私钥"; else -> "助记词" },
                    mono = kind.value == "私钥", singleLine = false,
                    maxLines = if (kind.value == "助记词") 3 else 1
                )
                Spacer(Modifier.height(TalvitiaSpace.inline))
                Text(
                    when (kind.value) {
                        "助记词" -> "12/24 个英文单词，空格分隔"
                        else -> "64 位十六进制，可带 0x 前缀"
                    },
                    color = TalvitiaColors.inkFaint, style = TalvitiaType.micro,
                    modifier = Modifier.fillMaxWidth()
                )
                // Account-index picker — mnemonic only (a private key is a single account).
                if (kind.value == "助记词") {
                    // Only shown for mnemonics; for a private key the index field is hidden but
                    // its last value is still passed to addWalletImport.
                    Spacer(Modifier.height(TalvitiaSpace.row))
                    // The index is kept as raw text. The number keyboard only changes the keyboard
                    // shown, and no parsing or range check happens in this dialog.
                    GlassTextField(
                        value = childIndex.value,
                        onValueChange = { childIndex.value = it; err.value = "" },
                        label = "账户序号",
                        mono = true,
                        keyboardType = KeyboardType.Number
                    )
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    Text(
                        "默认 0；MetaMask 的「账户 2」填 1",
                        color = TalvitiaColors.inkFaint,
                        style = TalvitiaType.micro,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Shown under whichever kind is active; switching kinds or editing any field
                // clears it.
                if (err.value.isNotEmpty()) {
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    Text(
                        err.value, color = TalvitiaColors.danger, style = TalvitiaType.micro,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    // Create → backup pane: the wallet is not saved until the user confirms the mnemonic is backed
    // up; discarding drops the generated mnemonic entirely.
    val gen = generated.value
    // The backup pane depends only on `generated`, not on `open`, so it stays up after the create
    // dialog has closed.
    if (gen != null) {
        val (keys, words) = gen
        // The acknowledgement is remembered inside this branch, so every newly generated mnemonic
        // starts unchecked and Save stays disabled until it is ticked.
        val ack = remember { mutableStateOf(false) }
        // Keep the window secure while the mnemonic is on screen.
        SecureWindow()
        // Dismissing is a no-op, so the user has to choose Save or Discard. On save, a blank label
        // becomes a default built from the current count: with 2 wallets stored, the new one is
        // named "Wallet 3".
        TalvitiaDialog(
            onDismiss = { /* only saving or discarding closes this dialog */ },
            title = "备份助记词",
            body = "这 ${words.size} 个词是钱包的唯一恢复凭证。离线抄写保存，任何人拿到它都能取走你的资产；"
                + "确认抄好前不会保存到钱包。",
            confirmText = "保存",
            onConfirm = {
                val label = if (walletLabel.value.isBlank()) "Wallet ${ctx.wallets.size + 1}" else walletLabel.value
                scope.launch { saveWalletAction(ctx, keys, generated, onChanged, label, words, walletLabel) }
            },
            confirmEnabled = ack.value,
            cancelText = "放弃",
            onCancel = { generated.value = null; walletLabel.value = "" }
        ) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The words are drawn row by row by AddWalletMnemonicRows inside a padded card.
                SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.row)) { AddWalletMnemonicRows(words) }
                Spacer(Modifier.height(TalvitiaSpace.row))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Ticking this is the only thing that sets ack, which gates the Save button
                    // through confirmEnabled.
                    Checkbox(checked = ack.value, onCheckedChange = { ack.value = it },
                        colors = CheckboxDefaults.colors(checkedColor = TalvitiaColors.brand))
                    Text("我已离线抄写保存", style = TalvitiaType.callout)
                }
            }
        }
    }
}

// ── 备份助记词 / 导出私钥 / 重命名 / 删除 ────────────────

// Shows the account's seed phrase, hidden in a SecretField; "复制" copies it and closes the dialog.
@Composable
fun MnemonicDialog(wallet: StoredWallet, ctx: WalletCtx, onDismiss: () -> Unit, onCopied: (String) -> Unit) {
    // Captured during composition because composition locals cannot be read inside the click
    // lambda that calls copyText.
    val activityContext = LocalContext.current
    val mnemonicLoad = remember { mutableStateOf(false) }  // has the read finished?
    // Stays null when loadRawMnemonic returns null, which the dialog treats as a wallet with no
    // stored mnemonic.
    val words = remember { mutableStateOf<List<String>?>(null) }
    // Load the seed off the main thread once the dialog opens; nothing renders until it returns.
    androidx.compose.runtime.LaunchedEffect(wallet.address) {
        // The secret is read on the IO dispatcher so the main thread is not blocked. The effect
        // restarts only if the wallet address changes.
        val m = withContext(Dispatchers.IO) { loadRawMnemonic(ctx, wallet) }
        // Splits on runs of whitespace and drops empty pieces, so " a  b " gives ["", "a", "b",
        // ""] and then ["a", "b"]. A null read stays null.
        words.value = m?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }
        // Set after words, so by the time the dialog is drawn the word list is already in place.
        mnemonicLoad.value = true
    }
    if (!mnemonicLoad.value) return  // pending: never paint an empty dialog
    // Keep the window secure while the seed is on screen.
    SecureWindow()
    // A null word list selects the close-only variant, where both onConfirm and content are null.
    val w = words.value
    // When w is null, passing null for onConfirm and content leaves the "no mnemonic" message with
    // only the close button.
    TalvitiaDialog(
        onDismiss = onDismiss,
        title = if (w == null) "无法显示助记词" else "备份助记词 · ${wallet.label}",
        body = if (w == null)
            "该钱包由私钥导入，本地没有保存助记词。请改用「导出私钥」完成备份。"
        else
            "离线抄写或点「复制」存进密码管理器。任何人拿到这 ${w.size} 个词都能取走资产。",
        confirmText = "复制",
        onConfirm = if (w != null) {
            {
                // The words are rejoined with single spaces, so the copied phrase is normalised
                // whatever whitespace was stored. copyText's callback text is appended to the
                // label before it reaches onCopied.
                copyText(activityContext, w.joinToString(" "), sensitive = true) {
                    onCopied("助记词$it")
                }
                // The dialog closes right after the copy call is made, without waiting for the
                // callback.
                onDismiss()
            }
        } else null,
        cancelText = "关闭",
        content = if (w != null) {
            {
                // The words reach the field only through content; value stays empty.
                SecretField(value = "", label = "助记词（${w.size} 词）",
                    content = { AddWalletMnemonicRows(w) })
            }
        } else null
    )
}

/**
 * Works like MnemonicDialog, except that a null key leads to a separate error dialog instead of an
 * empty variant.
 */
@Composable
fun PrivateKeyDialog(wallet: StoredWallet, ctx: WalletCtx, onDismiss: () -> Unit, onCopied: (String) -> Unit) {
    val activityContext = LocalContext.current
    val privKeyLoad = remember { mutableStateOf(false) }  // has the read finished?
    val privateKey = remember { mutableStateOf<String?>(null) }
    androidx.compose.runtime.LaunchedEffect(wallet.address) {
        // PrivateKeyLoader is built for this wallet and invoked at once. Its result, which may be
        // null, is stored before the load flag flips.
        privateKey.value = withContext(Dispatchers.IO) { PrivateKeyLoader(ctx, wallet)() }
        privKeyLoad.value = true
    }
    if (!privKeyLoad.value) return  // render nothing until the read returns
    // Keep the window secure while the key is on screen (incl. the unreadable fallback body).
    SecureWindow()
    val key = privateKey.value
    // A null key shows a close-only failure dialog, and the early return skips the export dialog
    // below.
    if (key == null) {
        TalvitiaDialog(onDismiss = onDismiss, title = "无法解密私钥",
            body = "本机 Keystore 不可用或密钥已损坏，无法导出。若有助记词备份，请重建账户后重新导入。",
            cancelText = "关闭")
        return
    }
    TalvitiaDialog(
        onDismiss = onDismiss,
        title = "私钥 · ${wallet.label}",
        confirmText = "复制",
        onConfirm = { copyText(activityContext, key, sensitive = true) { onCopied("私钥$it") }; onDismiss() },
        cancelText = "关闭"
    ) {
        Text("私钥即资产本体，泄露不可找回。请确认处于私密环境，勿截屏。",
            color = TalvitiaColors.danger, style = TalvitiaType.caption)
        Spacer(Modifier.height(TalvitiaSpace.row))
        // Unlike the mnemonic dialog, the key goes in as the SecretField value itself.
        SecretField(value = key, label = "私钥（64 位十六进制）")
    }
}

// Rename this account; saving is disabled while the name is blank.
@Composable
fun RenameDialog(wallet: StoredWallet, ctx: WalletCtx, onDismiss: () -> Unit, onChanged: () -> Unit) {
    // Seeded once from the current label. Edits live here until Save, and Save stays disabled
    // while the text is blank.
    val name = remember { mutableStateOf(wallet.label) }
    // On save, the trimmed name is stored, then the wallets are reloaded, then the dialog
    // dismisses and onChanged fires, in that order.
    TalvitiaDialog(
        onDismiss = onDismiss,
        title = "重命名账户",
        confirmText = "保存",
        onConfirm = {
            ctx.store.renameWallet(wallet.address, name.value.trim())
            ctx.reloadWallets(wallet.address)
            onDismiss()
            onChanged()
        },
        confirmEnabled = name.value.isNotBlank()
    ) {
        // The address is shown read-only so the user can tell which account is being renamed.
        Text(wallet.address, color = TalvitiaColors.inkSub, style = TalvitiaType.mono)
        Spacer(Modifier.height(TalvitiaSpace.inline))
        GlassTextField(value = name.value, onValueChange = { name.value = it }, label = "账户名称")
    }
}

// Delete this account together with the given derived child addresses. Guarded by "type 删除"
// and warns when it would leave zero accounts.
@Composable
fun DeleteDialog(
    wallet: StoredWallet,
    ctx: WalletCtx,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    childAddresses: List<String> = emptyList(),
) {
    val confirm = remember { mutableStateOf("") }
    // Counts this wallet plus its children against the total. For example, 3 wallets with 2
    // children gives 3 <= 3, so the dialog warns that nothing will be left.
    val deletingLast = ctx.wallets.size <= 1 + childAddresses.size
    // With children, the title and body describe deleting the whole mnemonic family rather than a
    // single account.
    val hasChildren = childAddresses.isNotEmpty()
    // Before deleting, each child address is removed first, then the parent. After that the
    // wallets are reloaded with no address argument.
    TalvitiaDialog(
        onDismiss = onDismiss,
        title = if (hasChildren) "删除整个助记词钱包" else "删除钱包",
        body = (if (hasChildren)
            "将移除「${wallet.label}」及其派生出的 ${childAddresses.size} 个子地址。" +
                "链上资产不受影响，但没有助记词备份就永远找不回。"
        else "将从本机移除「${wallet.label}」的密钥存储。" +
            "链上资产不受影响，但没有备份就永远找不回。") +
            (if (deletingLast) "这是最后一个账户，删除后需重新创建或导入。" else ""),
        confirmText = "删除",
        onConfirm = {
            // Children first, then the parent.
            childAddresses.forEach { ctx.store.removeWallet(it) }
            ctx.store.removeWallet(wallet.address)
            ctx.reloadWallets()
            onDismiss()
            onChanged()
        },
        confirmEnabled = confirm.value.trim() == "删除",
        destructive = true
    ) {
        // The field is compared after trimming, so "删除" with spaces around it still enables the
        // destructive button.
        GlassTextField(
            value = confirm.value, onValueChange = { confirm.value = it },
            label = "输入「删除」以确认", mono = true
        )
    }
}

// Derive the next address of the mnemonic family in the background, showing a busy state.
@Composable
fun DeriveChildDialog(family: String, ctx: WalletCtx, onDismiss: () -> Unit, onChanged: () -> Unit, onNotice: (String) -> Unit = {}) {
    // The derive job runs in this composition scope and is cancelled if the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    val label = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    TalvitiaDialog(
        onDismiss = onDismiss,
        title = "派生新地址",
        body = "用同一句助记词派生下一个地址（m/44'/60'/0'/0/n），归入同一个助记词钱包。",
        confirmText = if (busy.value) "派生中…" else "派生",
        onConfirm = {
            if (!busy.value) {
                // Flipping busy first stops a second derive from launching and switches the button
                // text to the in-progress form.
                busy.value = true
                // deriveChildJob is handed the family, the label and the err and busy states, and
                // it is also given onDismiss, onChanged and onNotice to call.
                scope.launch { deriveChildJob(ctx, onDismiss, onChanged, onNotice, family, label, err, busy) }
            }
        },
        confirmEnabled = !busy.value
    ) {
        // The name is optional, so confirm is gated only by busy and not by the label.
        GlassTextField(value = label.value, onValueChange = { label.value = it }, label = "地址名称（可选）")
        if (err.value.isNotEmpty()) {
            Spacer(Modifier.height(TalvitiaSpace.inline))
            Text(err.value, color = TalvitiaColors.danger, style = TalvitiaType.micro)
        }
    }
}
