/*
 * Renders the wallet's transaction-history page in Compose from state the caller passes in: the
 * selected account, the loaded and filtered transaction lists, a banner message, the type filter,
 * loading and error flags, and the record picked for detail. WalletHistoryScreenPageContent.invoke
 * lays the page out top to bottom. The private helpers return content lambdas that it hands to
 * SurfaceCard and TextButton, so each MutableState is read when that slot composes and recomposes
 * when it changes. Within this file, only filter-chip clicks (typeFilter) and row clicks (detail)
 * write state; refresh and export go through the refresh callback and WalletExportAction.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.EmptyState
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SkeletonCard
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.serialization.json.JsonObject

/**
 * Returns a content lambda instead of drawing directly, so the banner text is read inside
 * SurfaceCard's composition and follows changes to message.
 */
@Composable
private fun MessageBannerContent(message: MutableState<String>): @Composable (ColumnScope.() -> Unit) = {
    Text(message.value, style = TalvitiaType.body, color = TalvitiaColors.inkSoft)
}

/**
 * The label flips on loading.value, so the same refresh button also shows that a load is running.
 */
@Composable
private fun LoadingButtonContent(loading: MutableState<Boolean>): @Composable (RowScope.() -> Unit) = {
    Text(if (loading.value) "加载中…" else "刷新")
}

/**
 * Error card with a title, the text held in loadError, and a retry button that calls the same
 * refresh callback as the header button.
 */
@Composable
private fun LoadErrorContent(
    refresh: () -> Unit,
    loadError: MutableState<String>,
): @Composable (ColumnScope.() -> Unit) = {
    // Loading failed — surface the error instead of silently looking empty.
    Column {
        Text(
            "记录加载失败", style = TalvitiaType.title,
            color = TalvitiaColors.ink, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.tight))
        Text(
            loadError.value, style = TalvitiaType.body,
            color = TalvitiaColors.inkSoft, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
        TextButton(onClick = refresh, modifier = Modifier.fillMaxWidth()) {
            Text("重试")
        }
    }
}

/**
 * Lists one day's transactions as tappable rows. Tapping a row stores that whole JsonObject in
 * detail, which is how the selected record leaves this page.
 */
@Composable
private fun TxGroupContent(
    group: List<JsonObject>,
    myAddress: String,
    detail: MutableState<JsonObject?>,
): @Composable (ColumnScope.() -> Unit) = { Column {
    group.forEachIndexed { i, it ->
        val outgoing = str(it, "direction") == "out"
        // The amount is read from the nested payload object. If payload is absent or not an
        // object, amt is null.
        val amt = (it["payload"] as? JsonObject)?.let { p -> str(p, "amount") }
        // Colour and label are chosen together so the chip tint and the direction text cannot
        // disagree: clay for outgoing, sage for incoming.
        val (tint, direction) = if (outgoing) TalvitiaColors.clay to "支出" else TalvitiaColors.sage to "收入"
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable { detail.value = it }
                .padding(vertical = TalvitiaSpace.inline),
            verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.tight),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both chips use the direction tint at 10% alpha as background and the full tint
                // as text.
                CreamChip(txKindLabel(str(it, "event_type")), bg = tint.copy(alpha = 0.10f), ink = tint)
                CreamChip(direction, bg = tint.copy(alpha = 0.10f), ink = tint)
            }
            // A missing amount shows a dash instead of "FAR".
            Text(
                amt?.toLongOrNull()?.let { "${formatAssetUnits(it)} FAR" } ?: "—",
                style = TalvitiaType.bodyStrong,
                color = TalvitiaColors.ink,
            )
            // Hashes longer than 20 characters are cut to the first 10, an ellipsis and the last
            // 8. A 64-character hash therefore shows 19 characters, while shorter values and the
            // dash show whole.
            Text(
                (str(it, "transaction_hash") ?: "—").let { t ->
                    if (t.length > 20) "${t.take(10)}…${t.takeLast(8)}" else t
                },
                style = TalvitiaType.micro,
                color = TalvitiaColors.inkFaint,
            )
        }
        // Dividers go only between rows, so a group of 3 gets 2 dividers and a single-row group
        // gets none.
        if (i != group.lastIndex) {
            HorizontalDivider(color = TalvitiaColors.hairline)
        }
    }
} }

/**
 * Holds the page's state and callbacks as constructor fields; invoke is the composable entry
 * point.
 */
internal class WalletHistoryScreenPageContent(
    private val ctx: WalletCtx,
    private val txs: SnapshotStateList<JsonObject>,
    private val shown: List<JsonObject>,
    private val message: MutableState<String>,
    private val typeFilter: MutableState<String>,
    private val toast: TalvitiaToast,
    private val context: Context,
    private val myAddress: String,
    private val refresh: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String>,
    private val detail: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(pageColumn: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no selected account, only the empty-state card renders. The !! in the section
            // header is reached only in the else branch, where selected was just seen non-null.
            if (ctx.selected.value == null) SurfaceCard(contentPadding = PaddingValues(0.dp)) { EmptyState(R.drawable.ic_history, "这里留着你的交易记录", "查询通常需要几秒。") } else {
                if (message.value.isNotEmpty()) SurfaceCard(content = MessageBannerContent(message))
                SectionHeader("交易记录 · ${ctx.selected.value!!.label}")
                // Transaction type filter chips.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each HistoryFilters entry destructures into a key and a label. The chip
                    // whose key equals typeFilter shows as selected, and clicking a chip writes
                    // its key to typeFilter.
                    HistoryFilters.forEach { (k, label) ->
                        CreamChip(
                            label = label,
                            selected = typeFilter.value == k,
                            onClick = { typeFilter.value = k })
                    }
                }
                // History export.
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
                ) {
                    // saver is remembered inside this Row, and its callbacks report a save or a
                    // cancel through toast.
                    val saver = rememberSafSaver(
                        onSaved = { toast.show("已保存 $it") },
                        onCancelled = { toast.show("已取消保存") },
                    )
                    // Action row always renders so that the 刷新 button stays
                    // visible even when the export button is gated off
                    // (empty `shown`).
                    if (shown.isNotEmpty()) TextButton(onClick = WalletExportAction(this, context, shown, myAddress, saver, toast)) { Text("导出 CSV") }
                    TextButton(onClick = refresh, content = LoadingButtonContent(loading))
                }
                // The status branches are exclusive and checked in order. Skeletons show only
                // while loading with no txs; otherwise an error card shows if loadError is
                // non-empty; otherwise the empty card shows if nothing passes the filter. While a
                // reload runs with txs already present, none of them shows.
                if (loading.value && txs.isEmpty()) repeat(4) {
                    SkeletonCard(1)
                } else if (!loading.value && loadError.value.isNotEmpty()) SurfaceCard(contentPadding = PaddingValues(0.dp), content = LoadErrorContent(refresh, loadError)) else if (!loading.value && shown.isEmpty()) SurfaceCard(
                    contentPadding = PaddingValues(0.dp)
                ) {
                    EmptyState(R.drawable.ic_history, "还没有交易记录", "进行一次转账、竞拍或领取后，记录会在这里显示。")
                }
                // Group shown txs by day label. Each group is its own
                // SurfaceCard.
                val groupedShown = shown.groupBy {
                    dayLabelOf(str(it, "created_at_unix")?.toLongOrNull())
                }
                // The grouped list renders after the status branch, whichever branch fired.
                groupedShown.forEach { (day, group) ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            day,
                            style = TalvitiaType.micro,
                            color = TalvitiaColors.inkFaint,
                            modifier = Modifier.padding(start = TalvitiaSpace.tight)
                        )
                        SurfaceCard(
                            contentPadding = PaddingValues(
                                horizontal = TalvitiaSpace.card,
                                vertical = TalvitiaSpace.tight
                            ),
                            content = TxGroupContent(group, myAddress, detail),
                        )
                    }
                }
                // The footer appears whenever txs is non-empty but counts shown, the filtered
                // list. It can therefore read 0 while txs still holds records.
                if (txs.isNotEmpty()) Text(
                    "已显示最近 ${shown.size} 条（浏览器索引库）",
                    style = TalvitiaType.micro,
                    color = TalvitiaColors.inkFaint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = TalvitiaSpace.tight)
                )
            }
        }
    }
}
