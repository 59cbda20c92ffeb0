/*
 * Shows the multisig wallets in which the selected account is a signer, and drives the dialogs for
 * creating a wallet, inspecting one and building an operation request. MultisigScreen loads the
 * list and the base fee in a LaunchedEffect keyed on a refresh counter and the address. Child
 * dialogs bump that counter through callbacks to force a reload. The detail dialog holds a pending
 * request JSON, either produced by ExecOpDialog or pasted from another signer, and counts its
 * signatures against the wallet threshold. Network and signing work runs in coroutines from
 * rememberCoroutineScope, and a busy flag blocks dismissal in the create, detail and op dialogs.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.ui.components.CopyButton
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.GhostButton
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.PillBadge
import io.talvitia.wallet.ui.components.PrimaryButton
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaRadius
import io.talvitia.wallet.ui.theme.TalvitiaSerif
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Composable
fun MultisigScreen() {
    val ctx = rememberWalletCtx()
    val toast = LocalToast.current
    // An empty string means no account is selected, and the loader below checks for exactly that
    // value before doing anything.
    val address = ctx.selected.value?.address ?: ""

    val wallets = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val baseFee = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Counter whose only job is to be a LaunchedEffect key: any ++ restarts the load, even when
    // nothing else changed.
    val refresh = remember { mutableStateOf(0) }
    val showCreate = remember { mutableStateOf(false) }
    // Holds the whole list entry rather than its inner wallet object, because the detail dialog
    // reads the balance from the outer entry and the signers from the inner one.
    val selected = remember { mutableStateOf<JsonObject?>(null) }

    // Restarts whenever refresh or address changes, and the previous run is cancelled. With an
    // empty address it returns early, leaving the previous list and flags untouched.
    LaunchedEffect(refresh.value, address) {
        if (address.isEmpty()) return@LaunchedEffect
        loading.value = true
        error.value = ""
        try {
            wallets.value = Multisig.listMine(ctx.api, address)
            // Fetched after the list, so if the fee call throws, the new list is already shown
            // together with the error, and baseFee keeps its previous value (0 on first load).
            baseFee.value = longOrZero(ctx.api.getFeeMarket(), "base_fee")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change ends the coroutine instead of being
            // shown as a load error.
            throw e
        } catch (e: Throwable) {
            // Falls back to a fixed message when the exception carries none.
            error.value = e.message ?: "加载失败"
        }
        // Reached on success and on ordinary failure alike. It is skipped only on cancellation, in
        // which case the restarted effect sets loading again.
        loading.value = false
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Text("多签钱包", color = TalvitiaColors.ink, fontFamily = TalvitiaSerif, fontWeight = FontWeight.SemiBold, style = TalvitiaType.h1)

            Text(
                "你作为签名者的共享钱包。查看、创建，并发起多签操作（转账 / 换阈值 / 换签名者 / 批量）。",
                color = TalvitiaColors.inkSub,
                fontSize = 12.sp,
            )

            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Addresses longer than 12 characters are shortened to 8 leading and 4
                        // trailing characters, so a 42-character address shows as 8 chars, an
                        // ellipsis and the last 4.
                        Text(
                            if (address.isNotEmpty() && address.length > 12) "${address.take(8)}…${address.takeLast(4)}"
                            else "未选择钱包",
                            color = TalvitiaColors.ink,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                        )
                        Text(
                            if (wallets.value.isEmpty()) "暂无多签"
                            else "${wallets.value.size} 个多签 · Rust CLI 兼容",
                            color = TalvitiaColors.inkFaint,
                            fontSize = 11.sp,
                        )
                    }
                    // The dialog's own busy state drives its button, so this button never shows a
                    // spinner.
                    PrimaryButton("创建多签", onClick = { showCreate.value = true }, loading = false)
                    // Only bumps the counter. The LaunchedEffect above does the actual reload.
                    GhostButton("刷新", onClick = { refresh.value++ }, fontSize = 13.sp)
                }
            }

            if (error.value.isNotEmpty()) {
                Text(error.value, color = TalvitiaColors.danger, fontSize = 11.sp)
            }

            // Shown only while the list is empty, so a refresh with rows already present keeps the
            // old rows on screen without this text.
            if (loading.value && wallets.value.isEmpty()) {
                Text("加载中…", color = TalvitiaColors.inkSub, fontSize = 11.sp)
            }
            // The empty hint needs all three: no rows, no load in progress and no error, so a
            // failed load shows only the error text.
            if (wallets.value.isEmpty() && !loading.value && error.value.isEmpty()) {
                Text(
                    "暂无多签。点击「创建多签」把多台设备/账户绑定为签名者。",
                    color = TalvitiaColors.inkSub,
                    fontSize = 12.sp,
                )
            }

            for (info in wallets.value) {
                // Entries whose "wallet" field is missing or not an object are skipped silently.
                val w = info["wallet"] as? JsonObject
                if (w != null) {
                    // A missing or non-array "signers" field counts as 0 signers, so the badge
                    // would read "M / 0".
                    val signerCount = (w["signers"] as? JsonArray)?.size ?: 0
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(TalvitiaRadius.card))
                            .background(TalvitiaColors.cardBg)
                            .border(1.dp, TalvitiaColors.border, RoundedCornerShape(TalvitiaRadius.card))
                            .clickable { selected.value = info }
                            .padding(start = 14.dp, top = 12.dp, bottom = 12.dp, end = 8.dp),
                    ) {
                        MultisigScreenWalletContent(w, signerCount, info)
                    }
                }
            }
        }
    }

    // On success the dialog closes, the toast shows the first 12 characters of the new address,
    // and the list is reloaded.
    if (showCreate.value) {
        CreateMultisigDialog(
            onDismiss = { showCreate.value = false },
            onCreated = { addr ->
                showCreate.value = false
                toast.show("多签钱包已创建 · ${addr.take(12)}…")
                refresh.value++
            },
        )
    }

    // The detail dialog keeps the object captured at click time. onChanged only reloads the list
    // and does not replace this object.
    selected.value?.let { info ->
        MultisigDetailDialog(info, baseFee.value, onDismiss = { selected.value = null }, onChanged = { refresh.value++ })
    }
}

/** One multisig wallet row: short address, balance, the M / N badge and a copy button. */
@Composable
internal fun MultisigScreenWalletContent(w: JsonObject, signerCount: Int, info: JsonObject) {
    // Missing fields fall back to "" and 0 rather than hiding the row.
    val addr = str(w, "address") ?: ""
    val threshold = longOrZero(w, "threshold")
    // The balance is read from the outer entry, not from the wallet object.
    val balance = formatGf(longOrZero(info, "balance"))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Rows use a tighter cut than the header: 6 leading and 4 trailing characters for
            // anything over 12.
            Text(
                if (addr.length > 12) "${addr.take(6)}…${addr.takeLast(4)}" else addr,
                color = TalvitiaColors.ink,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                "余额 $balance FAR",
                color = TalvitiaColors.inkFaint,
                fontSize = 11.sp,
            )
        }
        // Reads as threshold over signer count, e.g. "2 / 3" for a 2-of-3 wallet.
        PillBadge("$threshold / $signerCount", TalvitiaColors.gold)
        CopyButton(value = addr, color = TalvitiaColors.gold, size = 11.sp)
    }
}

/**
 * Collects signer addresses, threshold and salt, validates them on every recomposition through
 * Multisig's checks, and previews the address that Multisig.address derives from them. The current
 * account must appear in the signer list before confirming is enabled. The confirm action receives
 * the parsed values together with the busy and error holders, which this dialog reads for its
 * button label and error text.
 */
@Composable
private fun CreateMultisigDialog(
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val ctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    val address = ctx.selected.value?.address ?: ""
    // Prefilled with the current address, since the check below requires that account to be in the
    // list.
    val signersText = remember { mutableStateOf(address) }
    val thresholdText = remember { mutableStateOf("2") }
    val saltText = remember { mutableStateOf("0") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // One address per line, trimmed, blank lines dropped. For example "0xA\n\n 0xB " yields [0xA,
    // 0xB].
    val signers = signersText.value.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Non-numeric input becomes 0 and is then reported by thresholdError, not by a parse message.
    val threshold = thresholdText.value.trim().toIntOrNull() ?: 0
    // Unparsable salt text falls back to 0 with no error shown, so the preview and the request use
    // salt 0.
    val salt = saltText.value.trim().toLongOrNull() ?: 0L
    val signersErr = Multisig.signersError(signers)
    val thresholdErr = Multisig.thresholdError(threshold, signers.size)
    // The membership test ignores case, so a checksummed address matches its lowercase form.
    val canSubmit = !busy.value && signersErr == null && thresholdErr == null &&
        signers.any { it.equals(address, ignoreCase = true) }

    // Computed only after validation passes. runCatching means a throwing derivation just hides
    // the preview instead of breaking composition.
    val preview = if (signersErr == null && thresholdErr == null) {
        runCatching { Multisig.address(signers, threshold, salt) }.getOrNull()
    } else null

    // Dismissal is ignored while a creation is in flight.
    TalvitiaDialog(
        onDismiss = { if (!busy.value) onDismiss() },
        title = "创建多签钱包",
        body = "一行一个签名者地址（2–16 个，自动按地址排序归一）。当前账户必须在列表里，用于提供创建签名。",
        confirmText = if (busy.value) "创建中…" else "签名并创建",
        onConfirm = CreateMultisigAction(ctx, scope, signers, threshold, salt, onCreated, busy, error),
        confirmEnabled = canSubmit,
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
            GlassTextField(
                value = signersText.value,
                onValueChange = { signersText.value = it },
                placeholder = "签名者地址（每行一个）",
                singleLine = false,
                mono = true,
                minLines = 4,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                Column(modifier = Modifier.weight(1f)) {
                    GlassTextField(
                        value = thresholdText.value,
                        onValueChange = { thresholdText.value = it },
                        placeholder = "阈值 M",
                        keyboardType = KeyboardType.Number,
                        hint = "M / N：凑齐 M 个签名才能执行",
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    GlassTextField(
                        value = saltText.value,
                        onValueChange = { saltText.value = it },
                        placeholder = "盐（区分同组签名者）",
                    )
                }
            }
            if (signersErr != null) {
                Text(signersErr, color = TalvitiaColors.danger, style = TalvitiaType.micro)
            }
            if (thresholdErr != null) {
                Text(thresholdErr, color = TalvitiaColors.danger, style = TalvitiaType.micro)
            }
            // Same membership test as canSubmit, shown so the user sees why the button is
            // disabled.
            if (!signers.any { it.equals(address, ignoreCase = true) }) {
                Text("当前账户不在签名者列表中", color = TalvitiaColors.danger, style = TalvitiaType.micro)
            }
            if (preview != null) {
                SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.row), flat = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("将创建", color = TalvitiaColors.inkSub, fontSize = 11.sp)
                        Text(
                            preview,
                            color = TalvitiaColors.ink,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            if (error.value.isNotEmpty()) {
                Text(briefError(error.value), color = TalvitiaColors.danger, maxLines = 3, style = TalvitiaType.micro)
            }
        }
    }
}

/**
 * Shows one wallet's address, threshold, balance, nonce and signers, and manages a single pending
 * request. With no request, confirming opens ExecOpDialog. Once a request exists, confirming
 * submits it through submitMultisigExec, but only after enough signatures are collected. A nested
 * paste dialog lets a signer load another signer's request and add a local signature through
 * signMultisig.
 */
@Composable
private fun MultisigDetailDialog(
    info: JsonObject,
    baseFee: Long,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val ctx = rememberWalletCtx()
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // If the entry lacks a wallet object or address, the dialog renders nothing at all.
    val wallet = (info["wallet"] as? JsonObject) ?: return
    val walletAddress = str(wallet, "address") ?: return
    val threshold = longOrZero(wallet, "threshold").toInt()
    val nonce = longOrZero(wallet, "nonce")
    val address = ctx.selected.value?.address ?: ""
    // toString on a JSON string element keeps its quotes, and trim removes them, turning
    // "\"0xab\"" into 0xab.
    val signers = (wallet["signers"] as? JsonArray)?.map { it.toString().trim('"') } ?: emptyList()
    // Case-insensitive, like the check in the create dialog.
    val amSigner = signers.any { it.equals(address, ignoreCase = true) }

    // Holds the request JSON (own generated request, or one pasted from a peer) so
    // the user can submit once signature count reaches the threshold.
    val requestJson = remember { mutableStateOf<String?>(null) }
    val showExec = remember { mutableStateOf(false) }
    val showAddSig = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }

    // Re-parsed on every recomposition. Malformed JSON gives null, so sigCount is 0 and submission
    // stays disabled.
    val req = requestJson.value?.let { runCatching { Multisig.ExecRequest.parse(it) }.getOrNull() }
    val sigCount = req?.signatures?.size ?: 0
    // True with no request, since confirm then only opens the op dialog. With threshold 2 and one
    // collected signature, 1 >= 2 fails and the button is disabled.
    val canSubmit = requestJson.value == null || (!busy.value && sigCount >= threshold)

    TalvitiaDialog(
        onDismiss = { if (!busy.value) onDismiss() },
        title = "多签钱包",
        body = if (requestJson.value == null) null
        else "已收集签名 $sigCount / $threshold，达到阈值后可提交",
        confirmText = if (requestJson.value == null) "发起操作" else if (busy.value) "提交中…" else "提交执行",
        onConfirm = {
            val json = requestJson.value
            if (json == null) {
                showExec.value = true
            } else {
                // Runs in this dialog's scope, so the coroutine is cancelled if the dialog leaves
                // composition. The helper receives the busy, result and request holders that this
                // dialog renders.
                scope.launch { submitMultisigExec(ctx, json, toast, onChanged, onDismiss, busy, result, requestJson) }
            }
        },
        confirmEnabled = canSubmit,
        cancelText = "关闭",
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
            if (requestJson.value == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                    CreamChip("粘贴他人签名", false, { showAddSig.value = true })
                    if (requestJson.value != null) {
                        CreamChip("放弃本次请求", false, { requestJson.value = null; result.value = "" })
                    }
                }
            } else {
                // Discarding clears both the request and any earlier submit result, returning the
                // dialog to "start operation" mode.
                CreamChip("放弃本次请求", false, { requestJson.value = null; result.value = "" })
            }

            KVRow("地址", walletAddress, code = true)
            KVRow("阈值 / 签名者", "$threshold / ${signers.size}")
            KVRow("余额", "${formatGf(longOrZero(info, "balance"))} FAR")
            KVRow("nonce", nonce.toString())

            Spacer(Modifier.height(TalvitiaSpace.tight))
            Text("签名者", color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
            for (s in signers) {
                // A star marks the currently selected account among the signers.
                val tag = if (s.equals(address, ignoreCase = true)) "★ " else "· "
                Text(
                    tag + s,
                    color = TalvitiaColors.inkSub,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TalvitiaType.micro,
                )
            }

            // Copied into a local val so the non-null check also covers its later uses in this
            // block.
            val pending = requestJson.value
            if (pending != null) {
                Spacer(Modifier.height(TalvitiaSpace.inline))
                SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.row), flat = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Receives both the parsed request, which may be null, and the raw text,
                        // plus the request holder.
                        with(ExecRequestCardContent(req, threshold, pending, context, toast, amSigner, ctx, scope, requestJson)) { Content() }
                        // Lists the signer of each collected signature. The signature value itself
                        // is ignored here.
                        for ((signer, _) in req?.signatures ?: emptyList()) {
                            Text(
                                "✓ $signer",
                                color = TalvitiaColors.inkSub,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TalvitiaType.micro,
                            )
                        }
                    }
                }
            }

            if (result.value.isNotEmpty()) {
                Spacer(Modifier.height(TalvitiaSpace.inline))
                SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.row), flat = true) {
                    Text(result.value, color = TalvitiaColors.ink, fontFamily = FontFamily.Monospace, style = TalvitiaType.micro)
                }
            }

            if (!amSigner) {
                Spacer(Modifier.height(TalvitiaSpace.tight))
                Text(
                    "当前账户不是该钱包的签名者，只能查看/代提交已有签名的请求。",
                    color = TalvitiaColors.inkFaint,
                    style = TalvitiaType.micro,
                )
            }
        }
    }

    // A successful build stores the JSON in requestJson, which switches this dialog into submit
    // mode.
    if (showExec.value) {
        ExecOpDialog(
            walletAddress = walletAddress,
            signers = signers,
            baseFee = baseFee,
            onSuccess = { json -> requestJson.value = json; showExec.value = false },
            onDismiss = { showExec.value = false },
        )
    }

    if (showAddSig.value) {
        // Remembered inside the if, so closing the paste dialog drops this state and reopening
        // starts from the current request text again.
        val pasted = remember { mutableStateOf(requestJson.value ?: "") }
        val pasteErr = remember { mutableStateOf("") }
        TalvitiaDialog(
            onDismiss = { showAddSig.value = false },
            title = "粘贴他人的待签请求",
            body = "把其他签名者发来的请求 JSON 贴进来，本机追加签名后再发回去。",
            confirmText = "追加签名",
            onConfirm = onPrimary@{
                // Does nothing if no account is selected, and the paste dialog stays open.
                val w = ctx.selected.value ?: return@onPrimary
                // signMultisig is handed the paste text and the error holder together with the
                // request and visibility holders.
                scope.launch { signMultisig(w, ctx, toast, showAddSig, requestJson, pasted, pasteErr) }
            },
            confirmEnabled = pasted.value.isNotBlank(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                GlassTextField(
                    value = pasted.value,
                    onValueChange = { pasted.value = it; pasteErr.value = "" },
                    placeholder = "请求 JSON",
                    singleLine = false,
                    mono = true,
                    minLines = 4,
                )
                if (pasteErr.value.isNotEmpty()) {
                    Text(briefError(pasteErr.value), color = TalvitiaColors.danger, maxLines = 3, style = TalvitiaType.micro)
                }
            }
        }
    }

}

/**
 * Lets a signer pick one of four operation kinds, fill in the fields that kind needs, and hand
 * everything to MultisigSubmitAction together with baseFee, the wallet's signers and the busy and
 * error holders. On success, onSuccess receives the generated request JSON, which the detail
 * dialog then holds as its pending request.
 */
@Composable
private fun ExecOpDialog(
    walletAddress: String,
    signers: List<String>,
    baseFee: Long,
    onSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = rememberWalletCtx()
    val toast = LocalToast.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These op keys must match the when branches below and the keys in ops, and they are passed
    // unchanged to execOpSubmit.
    val op = remember { mutableStateOf("transfer") }
    val recipient = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Shared by the update_threshold and update_signers forms, so a value typed in one is still
    // present after switching to the other.
    val newThreshold = remember { mutableStateOf("2") }
    val newSignersText = remember { mutableStateOf("") }
    val batchText = remember { mutableStateOf("") }
    // Holds the message from the submit action. It is cleared on every operation switch.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Key/label pairs, where the key is what op stores and what the when below matches on.
    val ops = listOf("transfer" to "转账", "batch_transfer" to "批量转账", "update_threshold" to "改阈值", "update_signers" to "改签名者")

    TalvitiaDialog(
        onDismiss = { if (!busy.value) onDismiss() },
        title = "发起多签操作",
        confirmText = if (busy.value) "生成中…" else "生成并签名",
        onConfirm = MultisigSubmitAction(ctx, scope, walletAddress, baseFee, signers, context, toast, onSuccess, busy, error, op, amount, recipient, batchText, newThreshold, newSignersText),
        confirmEnabled = !busy.value,
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
            Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                // The first two operations go in the first row, and drop(2) puts the rest in the
                // second row.
                for ((key, label) in ops.take(2)) {
                    // Switching operations clears the error but keeps every field's text.
                    CreamChip(label, op.value == key, { op.value = key; error.value = "" })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                for ((key, label) in ops.drop(2)) {
                    CreamChip(label, op.value == key, { op.value = key; error.value = "" })
                }
            }
            // A key with no branch here would show no input fields at all.
            when (op.value) {
                "transfer" -> {
                    // The amount is kept as raw text in FAR. Conversion and validation happen in
                    // execOpSubmit.
                    GlassTextField(value = recipient.value, onValueChange = { recipient.value = it }, placeholder = "收款地址 0x…", mono = true)
                    GlassTextField(value = amount.value, onValueChange = { amount.value = it }, placeholder = "金额 (FAR)", keyboardType = KeyboardType.Decimal)
                }
                "batch_transfer" -> {
                    // One transfer per line, written as address, comma, amount in FAR.
                    GlassTextField(
                        value = batchText.value,
                        onValueChange = { batchText.value = it },
                        placeholder = "每行一条：地址,金额FAR",
                        singleLine = false,
                        mono = true,
                        minLines = 3,
                    )
                }
                "update_threshold" -> {
                    GlassTextField(
                        value = newThreshold.value,
                        onValueChange = { newThreshold.value = it },
                        placeholder = "新阈值 M",
                        keyboardType = KeyboardType.Number,
                        hint = "至少 1、至多等于签名者数量",
                    )
                }
                "update_signers" -> {
                    // The new signer list is entered one per line, like in the create dialog, and
                    // is paired with its own threshold field.
                    GlassTextField(
                        value = newSignersText.value,
                        onValueChange = { newSignersText.value = it },
                        placeholder = "新签名者（每行一个）",
                        singleLine = false,
                        mono = true,
                        minLines = 3,
                    )
                    GlassTextField(
                        value = newThreshold.value,
                        onValueChange = { newThreshold.value = it },
                        placeholder = "新阈值 M",
                        keyboardType = KeyboardType.Number,
                        hint = "至少 1、至多等于签名者数量",
                    )
                }
            }
            if (error.value.isNotEmpty()) {
                Text(briefError(error.value), color = TalvitiaColors.danger, maxLines = 3, style = TalvitiaType.micro)
            }
            // Tells the user that the request leaves this device via the clipboard and is
            // submitted later from the detail dialog.
            Text(
                "生成的请求会带上本机签名并复制到剪贴板；凑齐阈值后回到详情页提交。",
                color = TalvitiaColors.inkFaint,
                style = TalvitiaType.micro,
            )
        }
    }
}
