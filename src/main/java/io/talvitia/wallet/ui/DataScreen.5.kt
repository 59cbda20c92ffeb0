package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import io.talvitia.wallet.data.Exporters
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Buckets each intent by time left until expiry. A missing or non-numeric size, fee or expiry
 * counts as zero.
 */
private fun computeUsage(intents: List<Map<String, Any?>>): UsageStats {
    // Uses seconds to match expires_at_unix. An expiry equal to now falls in the soon bucket, not
    // expired.
    val nowS = System.currentTimeMillis() / 1000
    var bytes = 0L
    var fee = 0L
    var soon = 0; var mid = 0; var later = 0; var expired = 0
    intents.forEach { m ->
        bytes += (m["file_size"] as? Number)?.toLong() ?: 0L
        fee += (m["locked_fee"] as? Number)?.toLong() ?: 0L
        val exp = (m["expires_at_unix"] as? Number)?.toLong() ?: 0L
        when {
            exp <= 0L -> later++     // unknown expiry → treat as later bucket
            exp < nowS -> expired++
            (exp - nowS) <= 30L * 86_400 -> soon++
            (exp - nowS) <= 90L * 86_400 -> mid++
            else -> later++
        }
    }
    return UsageStats(intents.size, bytes, fee, soon, mid, later, expired)
}

@Composable
private fun UsageStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(value, color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong)
        Text(label, color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
    }
}

// Writes the intents as CSV or JSON into the cache and hands the file to the SAF saver.
private fun exportFiles(
    context: Context,
    intents: List<Map<String, Any?>>,
    format: String,
    safSaver: SafSaver,
    transfers: TransferViewModel?,
) {
    // Any failure while building, writing or handing off the file is reported through notify
    // instead of being thrown.
    runCatching {
        // Any format other than "csv" is exported as JSON.
        val isCsv = format == "csv"
        val text = if (isCsv) Exporters.filesCsv(intents) else Exporters.filesJson(intents)
        val ext = if (isCsv) "csv" else "json"
        val file = Exporters.writeToCache(context, "talvitia-files-${Exporters.stamp()}.$ext", text)
        // 把写好的文件直接交给保存流程，用户去弹层选目录。
        safSaver.save(file.name, file)
        transfers?.notify("已生成导出文件，请在弹层选择保存位置")
    }.onFailure { e ->
        transfers?.notify(e.message ?: "导出失败")
    }
}

// Small pill-shaped clickable label.
@Composable
private fun ActionChip(text: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // pill shape.
    Text(
        text,
        style = TalvitiaType.captionStrong,
        color = TalvitiaColors.brandDeep,
        modifier = Modifier
            .clip(TalvitiaShape.pill)
            .background(TalvitiaColors.brandSoft)
            .clickable { onClick() }
            .padding(horizontal = TalvitiaSpace.inline, vertical = TalvitiaSpace.inline),
    )
}
