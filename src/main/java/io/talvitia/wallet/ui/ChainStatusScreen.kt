/*
 * Renders a four-tab chain status page (overview, validators, storage, governance) from JSON
 * returned by the wallet API. A LaunchedEffect fetches only the selected tab's data into
 * screen-level state, and the body renders either an error card or that tab's composable. The chip
 * row and the effect share one tab index, and the refresh action bumps a counter that re-runs the
 * same effect. The private helpers below extract object arrays from JSON and turn raw numbers into
 * counts, shortened addresses, capacity bars and converted amounts.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.KeyValueRow
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.TrailingAction
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import java.math.BigInteger
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// 链状态页：总览 / 验证者 / 存储 / 治理

private object CSTab {
    /**
     * Each value must equal the position of its label in the tabs list, because a chip click
     * stores its list index directly as the tab.
     */
    const val OVERVIEW = 0
    const val VALIDATORS = 1
    const val STORAGE = 2
    const val GOVERNANCE = 3
}

@Composable
fun ChainStatusScreen() {
    val ctx = rememberWalletCtx()
    // The tab survives configuration changes, but the fetched data below does not, so after
    // recreation the effect starts again and refetches the current tab.
    var tab by rememberSaveable { mutableStateOf(CSTab.OVERVIEW) }
    var loading by remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegated var because it is passed whole to
    // ChainStatusErrorBlock.
    val errorState = remember { mutableStateOf("") }; var error by errorState
    // Only the changes to this counter matter, not its value. Incrementing it changes an effect
    // key, which forces a fetch without switching tabs.
    val reloadState = remember { mutableStateOf(0) }; var reloadTick by reloadState
    // 各 raw 数据
    var status by remember { mutableStateOf<JsonObject?>(null) }
    // Each tab writes only its own variables, so data from a tab the user left stays in memory
    // until that tab is fetched again.
    var consensus by remember { mutableStateOf<JsonObject?>(null) }
    var feeMarket by remember { mutableStateOf<JsonObject?>(null) }
    var upgrade by remember { mutableStateOf<JsonObject?>(null) }
    var peers by remember { mutableStateOf<JsonObject?>(null) }
    var mempool by remember { mutableStateOf<JsonObject?>(null) }
    var validators by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var delegations by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var miners by remember { mutableStateOf<List<JsonObject>>(emptyList()) }

    // This is an empty string when no account is selected, which makes the validators tab skip the
    // delegation request.
    val myAddress = ctx.selected.value?.address.orEmpty()

    // Changing any key cancels the running fetch and starts a new one, so switching tabs quickly
    // never lets an older request's results land after a newer one starts.
    LaunchedEffect(tab, reloadTick, myAddress) {
        // Clearing the error first lets the current tab render again while the new fetch runs.
        loading = true; error = ""
        try {
            when (tab) {
                CSTab.OVERVIEW -> {
                    // Status and fee market are called bare, so their failure sets the error and
                    // replaces the whole tab. The other four calls are wrapped so a failure only
                    // leaves that card showing a placeholder.
                    status = ctx.api.getStatus()
                    consensus = runCatching { ctx.api.getConsensus() }.getOrNull()
                    feeMarket = ctx.api.getFeeMarket()
                    upgrade = runCatching { ctx.api.getUpgradePlan() }.getOrNull()
                    peers = runCatching { ctx.api.getPeers() }.getOrNull()
                    mempool = runCatching { ctx.api.getMempool() }.getOrNull()
                }
                CSTab.VALIDATORS -> {
                    // A validator list failure becomes the page error. A delegation failure
                    // quietly becomes an empty list, which renders as "no delegations".
                    validators = ctx.api.getValidators().jsonObjects("validators")
                    delegations = if (myAddress.isEmpty()) emptyList()
                    else runCatching { ctx.api.getMyDelegations(myAddress).jsonObjects("delegations") }
                        .getOrDefault(emptyList())
                }
                CSTab.STORAGE -> {
                    miners = ctx.api.listStorageMiners().jsonObjects("miners")
                }
                // The selected tab still triggers the effect here, so loading flickers on and off
                // without any request being made.
                CSTab.GOVERNANCE -> { /* 治理页无需加载数据 */ }
            }
        } catch (e: CancellationException) {
            // This is rethrown so that cancellation by a key change is not caught by the general
            // handler and shown as an error message.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "网络异常"
        }
        // Only reached when the fetch completes or fails. When a key change cancels the fetch, the
        // next run sets loading again anyway.
        loading = false
    }

    // The order of these labels must follow the CSTab numbering.
    val tabs = listOf("总览", "验证者", "存储", "治理")

    Column(Modifier.fillMaxSize()) {
        // 顶部固定栏 + page padding
        Column(Modifier.pagePad(bottom = false)) {
            PageColumn() {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                ) {
                    tabs.forEachIndexed { i, label ->
                        CreamChip(label = label, selected = tab == i, onClick = { tab = i })
                    }
                    Spacer(Modifier.weight(1f))
                    TrailingAction(
                        text = if (loading) "加载中…" else "刷新",
                        onClick = { reloadTick++ },
                    )
                }
            }
        }
        // 内容滚动区
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .pagePad(top = false)
                .padding(top = TalvitiaSpace.row),
        ) {
            PageColumn() {
                Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                    if (error.isNotEmpty()) {
                        // While an error is set, it replaces the content of every tab, not just
                        // the tab that failed.
                        SurfaceCard(warning = true) { ChainStatusErrorBlock(errorState, reloadState) }
                    } else {
                        when (tab) {
                            CSTab.OVERVIEW -> OverviewTab(status, consensus, feeMarket, upgrade, peers, mempool)
                            CSTab.VALIDATORS -> ValidatorsTab(validators, delegations, myAddress)
                            CSTab.STORAGE -> StorageTab(miners)
                            CSTab.GOVERNANCE -> GovernanceTab()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OverviewTab(
    status: JsonObject?, consensus: JsonObject?, feeMarket: JsonObject?,
    plan: JsonObject?, peers: JsonObject?, mempool: JsonObject?,
) {
    // Status is null until the first successful overview fetch. A failed fetch sets the error, so
    // this card only shows while waiting.
    if (status == null) { LoadingCard("正在读取链状态…"); return }
    val usedBytes = status.longOrZero("used_bytes")
    val capacityBytes = status.longOrZero("capacity_bytes")
    SectionHeader("链")
    SurfaceCard {
        // Accepts either snake_case or camelCase for the chain id, and falls back to a dash when
        // neither key is present.
        KVRow("chain_id", status.str("chain_id") ?: status.str("chainId") ?: "—", true)
        KVRow("状态", status.str("status") ?: "—")
        KVRow("高度", formatCount(status.longOrZero("height")))
        KVRow("最终确定高度", formatCount(status.longOrZero("latest_finalized_height")))
        KVRow("待打包交易", "${formatCount(status.longOrZero("pending_transactions"))} 笔")
    }

    SectionHeader("共识（CometBFT）")
    SurfaceCard {
        if (consensus != null) {
            val round = consensus.longOrZero("round")
            val phase = consensus.str("phase")
            KVRow("轮次 / 阶段", "${formatCount(round)} / ${phase ?: "—"}")
            KVRow("出块人", shortAddress(consensus.str("proposer") ?: "—"), true)
            KVRow(
                "投票权",
                "${formatCount(consensus.longOrZero("voting_power"))} / ${formatCount(consensus.longOrZero("total_power"))}",
            )
        } else {
            Text(
                "暂无共识数据",
                color = TalvitiaColors.inkSub,
                style = TalvitiaType.caption,
            )
        }
        KVRow("验证者 / 共识集", "${formatCount(status.longOrZero("consensus_validators"))} 个")
        // Prefers a positive peer_count. When it is zero or absent, the size of the peers array is
        // used, then 0. For example, peer_count 0 with three entries in peers shows 3.
        KVRow(
            "对等节点",
            formatCount(
                peers?.longOrZero("peer_count")?.takeIf { it > 0 }
                    ?: peers?.jsonObjects("peers")?.size?.toLong() ?: 0L
            ),
        )
        // The status field is used only when the mempool fetch failed and left mempool null. A
        // mempool object without a pending array counts as 0.
        KVRow(
            "内存池待打包",
            "${(mempool?.jsonObjects("pending")?.size?.toLong() ?: status.longOrZero("pending_transactions"))} 笔",
        )
    }

    SectionHeader("存储")
    SurfaceCard {
        KVRow("存储节点 / 活跃", "${status.longOrZero("miners")} / ${status.longOrZero("active_miners")}", false)
        KVRow("容量 / 已用 / 预留", "${formatBytes(capacityBytes)} / ${formatBytes(usedBytes)} / ${formatBytes(status.longOrZero("reserved_bytes"))}")
        // The bar is drawn from the same two values shown in the row above it, so the percentage
        // matches the displayed capacity and used figures.
        CapacityBar(used = usedBytes, capacity = capacityBytes)
        KVRow("订单 / 已定稿", "${formatCount(status.longOrZero("intents"))} / ${formatCount(status.longOrZero("finalized_intents"))}")
        KVRow("存储数据量", formatBytes(status.longOrZero("total_data_bytes")))
        KVRow("存储池剩余", "${formatGf(status.longOrZero("storage_pool_remaining"))} FAR")
    }

    SectionHeader("费率（EVM 费用市场）")
    SurfaceCard {
        if (feeMarket != null) {
            KVRow("base_fee (agf)", feeMarket.str("base_fee_agf") ?: "—", true)
            KVRow("min_gas_price (agf)", feeMarket.str("min_gas_price_agf") ?: "—", true)
            KVRow("客户端提示费率", "${formatGf(feeMarket.longOrZero("base_fee"))} FAR")
        } else {
            Text("暂无数据", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
        }
    }

    val planName = plan?.str("name").orEmpty()
    // The warning card appears only when a plan exists and carries a non-empty name.
    if (plan != null && planName.isNotEmpty()) {
        SectionHeader("升级 / 停机计划")
        SurfaceCard(warning = true) {
            KVRow("名称", plan.str("name") ?: "—")
            KVRow("停机高度", formatCount(plan.longOrZero("halt_height")))
            // halt_time 为 unix 秒
            val haltTime = plan.longOrZero("halt_time").takeIf { it > 0L }
            // A missing or non-positive halt_time shows a dash instead of being formatted as a
            // time.
            KVRow("停机时间", haltTime?.let { formatEpochUnix(it) } ?: "—")
        }
    }
}

@Composable
private fun ValidatorsTab(
    validators: List<JsonObject>, delegations: List<JsonObject>, myAddress: String,
) {
    // The delegation section is hidden entirely when no account is selected.
    if (myAddress.isNotEmpty()) {
        SectionHeader("我的委托")
        SurfaceCard {
            if (delegations.isEmpty()) {
                Text("当前地址没有委托", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
            } else {
                // Each entry nests a delegation object holding the validator address and a balance
                // object holding an amount string. A missing part degrades to a dash or 0.
                delegations.forEach { d ->
                    val del = d["delegation"] as? JsonObject
                    val bal = d["balance"] as? JsonObject
                    val amount = bal?.str("amount")     // agf 整数
                    val legacy = agfStringToLegacyUnits(amount)
                    KVRow(
                        shortAddress(del?.str("validator_address") ?: "—"),
                        "${formatGf(legacy)} FAR", true,
                    )
                }
            }
        }
    }

    SectionHeader("验证者（${validators.size}）")
    // The header count and this empty card both come from the same list, so an empty list shows
    // "(0)" followed by this card.
    if (validators.isEmpty()) EmptyCard("暂无验证者数据")
    validators.forEach { v ->
        SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.row)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        shortAddress(v.str("owner_address") ?: "—"),
                        color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        "质押 ${formatGf(v.longOrZero("stake"))} FAR",
                        color = TalvitiaColors.inkSub, style = TalvitiaType.micro,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // A positive block count is shown. Otherwise the line falls back to a generic
                    // validator label.
                    val produced = v.longOrZero("produced_blocks")
                    Text(
                        if (produced > 0) "出块 ${formatCount(produced)}" else "CometBFT 验证者",
                        color = TalvitiaColors.inkFaint, style = TalvitiaType.micro,
                    )
                }
                Spacer(Modifier.width(TalvitiaSpace.inline))
                Column(horizontalAlignment = Alignment.End) {
                    // Comparing the primitive's content text matches both a JSON boolean true and
                    // the string "true".
                    if (v["consensus"]?.jsonPrimitive?.content == "true") {
                        CreamBadge(
                            "共识", TalvitiaColors.brandDeep, TalvitiaColors.brandSoft,
                        )
                    }
                    Spacer(Modifier.height(TalvitiaSpace.tight))
                    Text(
                        statusLabel(v.str("status") ?: "—"),
                        color = TalvitiaColors.inkSub, style = TalvitiaType.micro,
                    )
                }
            }
        }
    }
}

@Composable
private fun StorageTab(miners: List<JsonObject>) {
    SectionHeader("存储节点（${miners.size}）")
    // Miners missing a numeric field fall back to 0 through longOrZero, so their bar shows "容量未知"
    // when capacity is absent.
    if (miners.isEmpty()) EmptyCard("暂无存储节点数据")
    miners.forEach { m ->
        val cap = m.longOrZero("capacity_bytes")
        val used = m.longOrZero("used_bytes")
        SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.row)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The miner_address key is preferred, falling back to address and then to a
                    // dash.
                    Text(
                        shortAddress(m.str("miner_address") ?: m.str("address") ?: "—"),
                        color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The endpoint is cut to 40 characters first, and the one-line ellipsis then
                    // handles anything still too wide.
                    Text(
                        (m.str("endpoint") ?: "—").take(40),
                        color = TalvitiaColors.inkSub, style = TalvitiaType.micro,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(TalvitiaSpace.inline))
                Text(
                    statusLabel(m.str("status") ?: "—"),
                    color = TalvitiaColors.inkSub, style = TalvitiaType.micro,
                )
            }
            Spacer(Modifier.height(TalvitiaSpace.inline))
            CapacityBar(used = used, capacity = cap)
            Spacer(Modifier.height(TalvitiaSpace.tight))
            Text(
                "容量 ${formatBytes(cap)} · 已用 ${formatBytes(used)} · 证明 ${formatCount(m.longOrZero("proof_success"))}/${formatCount(m.longOrZero("proof_failure"))} · 奖励 ${formatGf(m.longOrZero("rewards"))} FAR",
                color = TalvitiaColors.inkFaint, style = TalvitiaType.micro,
            )
        }
    }
}

@Composable
private fun GovernanceTab() {
    SectionHeader("治理")
    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
        // No data is loaded for this tab. The card's content receiver is passed on as this so the
        // notice can be placed inside the card.
        ChainStatusScreenSingletons.noGovernanceNotice(this)
    }
}

// ── 组件 ─────────────────────────────────────────────────────

@Composable private fun LoadingCard(text: String) {
    // Zero padding here leaves the spacing to StateBlock.
    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
        StateBlock(iconRes = R.drawable.ic_refresh, title = text)
    }
}

@Composable private fun EmptyCard(text: String) {
    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
        StateBlock(iconRes = R.drawable.ic_file, title = text)
    }
}

/** 键值行；code 为 true 时值使用 TalvitiaType.code 样式 */
@Composable
fun KVRow(label: String, value: String, code: Boolean = false) {
    // The value uses the code style when the flag is set, and the caption style otherwise.
    KeyValueRow(
        label = label,
        value = value,
        valueStyle = if (code) TalvitiaType.code else TalvitiaType.caption,
    )
}

@Composable
private fun CapacityBar(used: Long, capacity: Long) {
    // The ratio is clamped to 0..1, so used values above capacity fill the bar completely, and a
    // non-positive capacity gives an empty bar.
    val pct = if (capacity > 0) (used.toDouble() / capacity).coerceIn(0.0, 1.0).toFloat() else 0f
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(TalvitiaShape.pill)
                .background(TalvitiaColors.surfaceSunken),
        ) {
            // The inner bar turns to the accent color above 85%. For example, 900 used of 1000
            // gives 0.9, which is drawn in accent and labelled "90.00% 已用".
            Box(
                Modifier
                    .fillMaxWidth(pct)
                    .fillMaxHeight()
                    .clip(TalvitiaShape.pill)
                    .background(if (pct > 0.85f) TalvitiaColors.accent else TalvitiaColors.brand),
            )
        }
        // Locale.US fixes the decimal point to a dot. Zero capacity shows an "unknown" label
        // instead of 0%.
        Text(
            text = if (capacity > 0) "%.2f%% 已用".format(Locale.US, pct * 100.0) else "容量未知",
            color = TalvitiaColors.inkFaint, style = TalvitiaType.micro,
        )
    }
}

// ── 解析 / 格式 helpers ──────────────────────────────────────

private fun JsonObject.jsonObjects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/**
 * The grouping separator comes from the default locale. In US English, for example, 1234567
 * becomes 1,234,567.
 */
private fun formatCount(value: Long): String = "%,d".format(value)

/**
 * The decimal string is integer-divided by 10^10. For example, "25000000000000000000" gives
 * 2500000000. A null, blank or non-numeric string throws inside runCatching and yields 0.
 */
private fun agfStringToLegacyUnits(s: String?): Long = runCatching {
    val big = BigInteger(s ?: "")
    val ten10 = BigInteger.TEN.pow(10)
    big.divide(ten10).toLong()
}.getOrDefault(0L)

private fun bpsLabel(bps: Long): String = if (bps <= 0L) "—" else "%.2f%%".format(Locale.US, bps / 100.0)
private fun pctLabel(bps: Long): String = "%.2f%%".format(Locale.US, bps / 100.0)

/**
 * Strings longer than 14 characters become the first 8 characters, an ellipsis and the last 4,
 * which is 13 characters in total. For example, a 20-character string shrinks to 13, while a
 * 14-character string is returned unchanged.
 */
private fun shortAddress(address: String): String =
    if (address.length > 14) address.take(8) + "…" + address.takeLast(4) else address

/**
 * Every branch returns the input unchanged except an empty string, which becomes a dash. The match
 * is done on the lowercased text, but the returned value keeps the original casing.
 */
private fun statusLabel(status: String): String = when (status.lowercase()) {
    "active", "enabled", "passed", "ratified", "executed" -> status
    "" -> "—"
    else -> status
}
