/*
 * Compose screen for sending a transfer from the selected wallet. Recipient, amount, busy flag,
 * message, balance and fee each live in a remembered state holder. Two effects feed those holders:
 * one fills the recipient from QR scans, and one loads the balance and the transfer fee whenever
 * the wallet address changes. The send button launches a coroutine that builds a TransferSubmitter
 * from the same holders. The submitter, TransferDetails and TransferErrorText therefore share the
 * screen's live state, and the busy flag drives the button, the inline progress row and the
 * overlay.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.chain.feeForAction
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.ui.components.AccountAvatar
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.ChainBusyOverlay
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.EmptyState
import io.talvitia.wallet.ui.components.TalvitiaTextField
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.components.rememberQrScanner
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.launch

/**
 * 转账：选择转出账户，填写收款方与金额，签名并广播。
 */
@Composable
fun TransferScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val toast = LocalToast.current
    val ctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    // A null wallet means there is no account; the form below is replaced by an empty state.
    val wallet = ctx.selected.value

    // Each holder is kept next to its delegate so the holder object itself can be handed to
    // TransferSubmitter and child composables; passing the delegated value would pass only a
    // snapshot.
    val toState = remember { mutableStateOf("") }
    var to by toState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    val balanceState = remember { mutableStateOf<Long?>(null) }
    var balanceUnits by balanceState
    // The fee starts at 100_000_000 units and stays there until the fee market answers; a failed
    // fetch also falls back to this value.
    val feeState = remember { mutableStateOf(100_000_000L) }
    var feeUnits by feeState

    // 扫码填收款方地址（优先取其中的 0x 地址）
    val pendingScan = remember { mutableStateOf("") }
    // The scanner callback only stores the raw text; parsing happens in the effect below.
    val scanQrLauncher = rememberQrScanner { raw -> pendingScan.value = raw }
    // The effect is keyed on the pending text and clears it afterwards, so scanning the same code
    // twice still triggers a new fill; the rerun caused by clearing does nothing because the text
    // is empty.
    LaunchedEffect(pendingScan.value) {
        val v = pendingScan.value
        if (v.isNotEmpty()) {
            // The first run of at least 40 hex digits after "0x" is taken whole. For a scan like
            // "pay:0x" plus 40 hex digits plus "?amt=1", only the address part is used; text with
            // no match is copied unchanged.
            to = Regex("0x[0-9a-fA-F]{40,}").find(v)?.value ?: v
            pendingScan.value = ""
        }
    }

    // Changing the address cancels the running effect and refetches. When the wallet is null,
    // balance and fee keep their previous values.
    LaunchedEffect(wallet?.address) {
        if (wallet == null) return@LaunchedEffect
        // Any failure leaves the balance null, which is displayed as "—" rather than zero.
        balanceUnits = runCatching { longOrZero(ctx.api.getAccount(wallet.address), "balance") }.getOrNull()
        feeUnits = runCatching { feeForAction(ctx.api.getFeeMarket(), "transfer") }.getOrDefault(100_000_000L)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .pagePad(),
    ) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                // The return exits only this inner Column lambda, so the rest of the form is
                // skipped, but the busy overlay after the outer Column is still composed.
                if (wallet == null) {
                    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                        EmptyState(icon = io.talvitia.wallet.R.drawable.ic_wallet, title = "还没有账户", subtitle = "请先在「我的」页创建或导入")
                    }
                    return@Column
                }

                // ── 提示 / 错误 ──
                if (message.isNotEmpty()) {
                    SurfaceCard(highlight = true) {
                        TransferErrorText(messageState)
                    }
                }

                // ── 步骤 1 · 选择账户 ──
                SectionHeader("转出账户", subtitle = "可下拉切换；网络费从这里扣")
                SurfaceCard {
                    // TransferDetails shares the balance and fee holders that the address effect
                    // writes.
                    TransferDetails(ctx, balanceState, feeState)
                }

                // ── 步骤 2 · 输入收款方 ──
                SectionHeader("收款信息")
                SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.card)) {
                        FieldLabel("收款方地址 / 昵称")
                        TalvitiaTextField(
                            value = to,
                            onValueChange = { to = it },
                            placeholder = "0x…",
                            trailingIcon = io.talvitia.wallet.R.drawable.ic_scan,
                            onTrailingClick = { scanQrLauncher() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Recipients saved to the address book (a sent transfer saves its own) fill the field.
                        if (ctx.contacts.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                            // A chip shows as selected only when the field text equals that
                            // contact's address exactly; tapping a chip replaces the field.
                            ctx.contacts.forEach { c -> CreamChip(c.name, selected = to == c.address, onClick = { to = c.address }) }
                        }
                        FieldLabel("金额（单位：YJ）")
                        TalvitiaTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            placeholder = "≥ 0.002 YJ（含网络费）",
                            keyboardType = KeyboardType.Decimal,
                            mono = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // The same busy flag also disables the button and shows the full-screen overlay.
                if (busy) {
                    // 行内进度提示；全屏遮罩由 ChainBusyOverlay 负责
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = TalvitiaColors.brand)
                        Spacer(Modifier.width(TalvitiaSpace.inline))
                        Text("正在签名并广播到链上…", color = TalvitiaColors.brandDeep, style = TalvitiaType.caption)
                    }
                }

                // The button is enabled by non-blank text alone, so an amount such as "abc" still
                // enables it; no number is parsed here.
                CapsuleButton(
                    text = if (busy) "发送中…" else "签名并发送",
                    onClick = {
                        scope.launch {
                            // A new submitter is built on every tap from the current wallet and
                            // holders, and it runs in the composition's scope. That scope is
                            // cancelled once the screen leaves composition.
                            TransferSubmitter(ctx, wallet, context, toast, onBack, busyState, messageState, amountState, feeState, toState).submit()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && to.isNotBlank() && amount.isNotBlank(),
                )
            }
        }
    }
    // 全屏广播遮罩
    ChainBusyOverlay(visible = busy, message = "正在广播交易…")
}
