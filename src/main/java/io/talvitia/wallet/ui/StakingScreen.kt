/*
 * Renders the staking page for the selected wallet. A keyed effect loads balances, delegations,
 * unbonding entries and validators into remembered state, and the layout reads that state.
 * delegateToState and undelegateFromState are handed to the card composables, and while either
 * holds an entry the matching StakeAmountDialog is shown. Confirming launches delegateStake or
 * undelegateStake on the screen's coroutine scope with the dialog's finish callback and the reload
 * counter. Small address and percentage formatters close the file.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredWallet
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Staking screen: available and unbonding balance, the wallet's delegations,
 * the unbonding queue and the validator list, with dialogs to delegate to a
 * validator or undelegate from it.
 */
@Composable
fun StakingScreen() {
    val ctx = rememberWalletCtx()
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Empty when no wallet is selected, which both skips loading and shows the select-account
    // card.
    val addr = ctx.selected.value?.address.orEmpty()

    // Each value is kept as a MutableState object and as a delegated var: the var is used here,
    // and the object is passed to child composables so they share the same state.
    val availableState = remember { mutableStateOf(0L) }; var available by availableState
    val unbondingBalState = remember { mutableStateOf(0L) }; var unbondingBal by unbondingBalState
    val delegationsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }; var delegations by delegationsState
    val unbondingsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }; var unbondings by unbondingsState
    // Only read in this function, so no separate state object is kept.
    var validators by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    // Only its change matters: any new value is a new effect key and restarts the load.
    val reloadState = remember { mutableStateOf(0) }; var reload by reloadState

    // Entry the delegate / undelegate dialog is open for.
    val delegateToState = remember { mutableStateOf<JsonObject?>(null) }; var delegateTo by delegateToState
    val undelegateFromState = remember { mutableStateOf<JsonObject?>(null) }; var undelegateFrom by undelegateFromState

    // Reloads when the reload counter changes (refresh and retry bump it) or the selected address
    // changes; with no address nothing is fetched.
    LaunchedEffect(reload, addr) {
        // Returning before touching loading or error leaves the previous values on screen.
        if (addr.isEmpty()) return@LaunchedEffect
        loading = true
        error = ""
        try {
            // The four requests run one after another, so a failure part way leaves the earlier
            // fields updated and the later ones at their old values.
            val acct = ctx.api.getAccount(addr)
            available = acct.longOrZero("balance")
            unbondingBal = acct.longOrZero("unbonding_balance")
            // A missing key or non-array value gives an empty list, and elements that are not JSON
            // objects are dropped.
            delegations = (ctx.api.getMyDelegations(addr)["delegations"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject } ?: emptyList()
            unbondings = (ctx.api.getUnbonding(addr)["entries"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject } ?: emptyList()
            validators = (ctx.api.getValidators()["validators"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject } ?: emptyList()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that an effect restarted by a new key is not shown as a
            // load error.
            throw e
        } catch (e: Throwable) {
            // A fixed fallback text is used when the exception has no message.
            error = e.message ?: "加载失败"
        }
        // Reached after success and after a handled failure alike.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .pagePad(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                if (addr.isEmpty()) {
                    SurfaceCard(content = StakingScreenSingletons.selectAccountBlock)
                    // Stops the rest of this column, so no balances or validators render without
                    // an address.
                    return@Column
                }

                if (error.isNotEmpty()) {
                    SurfaceCard(warning = true) {
                        // Receives the error and reload state objects themselves rather than their
                        // current values.
                        with(StakingErrorBlock(errorState, reloadState)) { Content() }
                    }
                }

                SectionHeader(
                    title = "我的质押",
                    trailing = { ReloadLabel(loadingState, reloadState).Content() },
                )
                SurfaceCard {
                    StakingSummary(availableState, unbondingBalState, delegationsState, unbondingsState, undelegateFromState)
                }

                SectionHeader("验证者（${validators.size}）")
                if (validators.isEmpty()) {
                    // Zero padding lets the empty-state block fill the card edge to edge.
                    SurfaceCard(contentPadding = PaddingValues(0.dp), content = StakingScreenSingletons.noValidatorsBlock)
                } else {
                    // Entries without an owner_address are skipped.
                    validators.forEach { v ->
                        val validatorAddress = v.str("owner_address") ?: return@forEach
                        // The status is compared ignoring case.
                        val isActive = v.str("status").equals("active", true)
                        SurfaceCard {
                            ValidatorCardContent(isActive, v, validatorAddress, delegateToState, delegationsState, undelegateFromState)
                        }
                    }
                }
            }
        }
    }

    // Delegate / undelegate dialogs

    delegateTo?.let { v ->
        val validator = v.str("owner_address") ?: ""
        // Presets are whole-FAR amounts scaled by GF_UNITS into the same units as max and the
        // parsed input.
        StakeAmountDialog(
            title = "委托给 ${shortenAddr(validator)}",
            hint = "最少 1000 FAR，从可用余额扣除",
            max = available,
            confirmLabel = "签名并委托",
            presets = listOf(1000L, 5000L, 10000L).map { it * GF_UNITS },
            onDismiss = { delegateTo = null },
            onConfirm = { uFar, finish ->
                val wallet = ctx.selected.value ?: return@StakeAmountDialog
                scope.launch { delegateStake(ctx, wallet, v, uFar, toast, finish, reloadState) }
            },
        )
    }
    // The entry may be a delegation, keyed by validator, or a validator card entry, keyed by
    // owner_address.
    undelegateFrom?.let { u ->
        val validator = u.str("validator") ?: u.str("owner_address") ?: ""
        // Sums every delegation to this validator, matched ignoring case: 3000 and 2000 units give
        // 5000, and none gives 0, so no amount can pass the dialog's bound.
        val current = delegations
            .filter { (it.str("validator") ?: "").equals(validator, true) }
            .sumOf { it.longOrZero("amount") }
        // Including current gives a preset equal to max, which the dialog labels as the whole
        // amount.
        StakeAmountDialog(
            title = "从 ${shortenAddr(validator)} 解绑",
            hint = "7 天冷却后自动回到可用余额（当前委托 ${formatGf(current)} FAR）",
            max = current,
            confirmLabel = "签名并解绑",
            presets = listOf(1000L * GF_UNITS, 5000L * GF_UNITS, current),
            onDismiss = { undelegateFrom = null },
            onConfirm = { uFar, finish ->
                val wallet = ctx.selected.value ?: return@StakeAmountDialog
                scope.launch { undelegateStake(ctx, wallet, validator, uFar, toast, finish, reloadState) }
            },
        )
    }
}

/**
 * Amount dialog shared by delegate and undelegate. It only parses and bounds the amount, then
 * hands it to onConfirm together with a finish callback.
 */
@Composable
private fun StakeAmountDialog(
    title: String,
    hint: String,
    max: Long,
    confirmLabel: String,
    presets: List<Long>,
    onDismiss: () -> Unit,
    onConfirm: (Long, () -> Unit) -> Unit,
) {
    // Both values are remembered inside the dialog, so they start fresh each time the dialog
    // re-enters composition.
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null when the text does not parse, which disables confirm and hides the over-limit warning.
    val uFar = parseGf(input)
    // With max at 5000 FAR in units, 6000 parses but fails uFar <= max, so confirm is disabled and
    // the warning below is shown.
    val canGo = uFar != null && uFar > 0L && uFar <= max && !busy

    // Dismissal is ignored while busy, so the dialog cannot close during signing.
    TalvitiaDialog(
        title = title,
        body = hint,
        confirmText = if (busy) "签名中…" else confirmLabel,
        confirmEnabled = canGo,
        onDismiss = { if (!busy) onDismiss() },
        onConfirm = {
            busy = true
            onConfirm(uFar!!) {
                // Called once the request is done: re-enable and close the dialog.
                busy = false
                // Closes through the caller's onDismiss, which clears delegateTo or undelegateFrom
                // and removes the dialog.
                onDismiss()
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
            GlassTextField(
                value = input,
                onValueChange = { input = it },
                label = "金额 (FAR)",
                keyboardType = KeyboardType.Decimal,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
                // distinct drops a preset repeated by current, and the filter drops a zero
                // current; a chip equal to max is labelled as the whole amount.
                presets.distinct().filter { it > 0 }.forEach { p ->
                    CreamChip(
                        if (p == max) "全部" else formatGf(p),
                        selected = uFar == p,
                        onClick = { input = formatGf(p) },
                    )
                }
            }
            // Shown only for a parsed amount above max; unparseable text gives no message.
            if (uFar != null && uFar > max) {
                Text(
                    "超过可用额度 ${formatGf(max)} FAR",
                    style = TalvitiaType.micro,
                    color = TalvitiaColors.danger,
                )
            }
        }
    }
}

/**
 * Addresses over 14 characters keep the first 8 and last 4 around an ellipsis, so a 42-character
 * address becomes 13 characters.
 */
internal fun shortenAddr(address: String): String =
    if (address.length > 14) address.take(8) + "…" + address.takeLast(4) else address

/**
 * Treats the input as basis points: 1250 gives "12.50%", and Locale.US keeps the dot as the
 * decimal separator.
 */
internal fun pct(bps: Long): String = "%.2f%%".format(Locale.US, bps / 100.0)

/**
 * A thin wrapper that passes onClick straight to clickable.
 */
internal fun Modifier.clickableText(onClick: () -> Unit) =
    this.clickable(onClick = onClick)
