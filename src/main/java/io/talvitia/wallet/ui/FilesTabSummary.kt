/*
 * Draws the storage-usage summary inside a column: a header row with two export chips, a row of
 * three usage figures from stats, and a line of expiry counts. Both chips pass the same context,
 * list, saver and model to exportFiles and differ only in the format string.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
fun ColumnScope.FilesTabSummary(
    stats: UsageStats,
    context: Context,
    saver: SafSaver,
    model: TransferViewModel?,
    list: SnapshotStateList<Map<String, Any?>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("存储用量", Modifier.weight(1f), color = TalvitiaColors.inkSub, style = TalvitiaType.captionStrong)
        // The format is passed as the plain string json or csv, and model may be null.
        ActionChip("导出 JSON") { exportFiles(context, list, "json", saver, model) }
        Spacer(Modifier.width(TalvitiaSpace.inline))
        ActionChip("CSV") { exportFiles(context, list, "csv", saver, model) }
    }
    Spacer(Modifier.height(TalvitiaSpace.inline))
    // Equal weights split the row into three even columns.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        UsageStat("文件", stats.count.toString(), Modifier.weight(1f))
        UsageStat("总大小", formatBytes(stats.bytes), Modifier.weight(1f))
        UsageStat("已锁费用", "${formatGf(stats.locked)} FAR", Modifier.weight(1f))
    }
    Spacer(Modifier.height(TalvitiaSpace.inline))
    // The expired count is appended only when it is above zero; with expired 0, the line ends at
    // the long-term count.
    Text(
        "到期分布：30 天内 ${stats.due30} · 90 天内 ${stats.due90} · 更久/无到期 ${stats.longTerm}${if (stats.expired > 0) " · 已过期 ${stats.expired}" else ""}",
        color = TalvitiaColors.inkFaint,
        style = TalvitiaType.micro,
    )
}
