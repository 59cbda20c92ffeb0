/*
 * Renders one row per intent map inside a column, each with a lock or file icon, the file name,
 * size and shortened intent id, a status badge and download and detail actions. Each map is read
 * by key, with fallbacks for missing values. Copying passes the full id to copyText, download
 * sends the selected wallet from ctx to the transfer model, and detail goes through onOpenDetail.
 * The busy flag disables only the download action.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.IconBullet
import io.talvitia.wallet.ui.components.TrailingAction
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaIconSize
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.FileRowContent(
    myIntents: SnapshotStateList<Map<String, Any?>>,
    context: Context,
    ctx: WalletCtx,
    transfers: TransferViewModel?,
    busy: Boolean,
    onOpenDetail: (String) -> Unit,
) {
  // The index drives both divider placement and the fade-in argument.
  myIntents.forEachIndexed { i, m ->
    if (i > 0) {
      HorizontalDivider(color = TalvitiaColors.divider)
    }
    // Rows without an intent id are skipped, but still get a divider
    val id = m["intent_id"]?.toString() ?: return@forEachIndexed
    // A file counts as encrypted only when "encryption" is a map with at least one entry; a
    // missing key, a non-map value or an empty map shows the plain file icon.
    val encrypted = ((m["encryption"] as? Map<*, *>)?.isNotEmpty() == true)
    // Any numeric type is widened to Long; a missing or non-numeric size is shown as 0.
    val size = (m["file_size"] as? Number)?.toLong() ?: 0L
    // enterFade gets the index capped at 8, so row 12 passes the same value as row 8.
    Row(
      Modifier.fillMaxWidth().padding(vertical = TalvitiaSpace.card).enterFade(i.coerceAtMost(8)),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconBullet(
        icon = if (encrypted) R.drawable.ic_lock else R.drawable.ic_file,
        color = if (encrypted) TalvitiaColors.accent else TalvitiaColors.brandDeep,
        bg = if (encrypted) TalvitiaColors.accentSoft else TalvitiaColors.brandSoft,
      )

      Spacer(Modifier.width(TalvitiaSpace.row))

      Column(Modifier.weight(1f)) {
        // Falls back to the intent id when there is no file name.
        Text(
          m["file_name"]?.toString() ?: id,
          style = TalvitiaType.bodyStrong,
          color = TalvitiaColors.ink,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // Tapping copies the full id, though the text shows it shortened to 14 by ellipsize; the
        // completion callback is empty.
        Row(
          Modifier
            .clip(TalvitiaShape.pill)
            .clickable { copyText(context, id) { } }
            .semantics { contentDescription = "复制 intent id" }
            .padding(vertical = TalvitiaSpace.inline),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            "${formatBytes(size)} · intent ${ellipsize(id, 14)}",
            style = TalvitiaType.micro,
            color = TalvitiaColors.inkSub,
          )

          Spacer(Modifier.width(TalvitiaSpace.tight))

          TalvitiaIcon(
            icon = R.drawable.ic_copy,
            contentDescription = null,
            tint = TalvitiaColors.inkSub,
            size = TalvitiaIconSize.xs,
          )
        }
      }

      Spacer(Modifier.width(TalvitiaSpace.inline))

      Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.tight), horizontalAlignment = Alignment.End) {
        // A missing status shows a dash, which matches no keyword below and so gets the accent
        // colors.
        val status = m["status"]?.toString() ?: "—"
        // Matching is a case-insensitive substring test, and sActive is checked first, so a status
        // such as "active, closing" is styled as active, not bad.
        val sActive = status.contains("final", true) || status.contains("active", true)
        val sBad = status.contains("expir", true) || status.contains("clos", true) || status.contains("cancel", true)
        CreamBadge(
          status,
          textTint = if (sActive) TalvitiaColors.brandDeep else if (sBad) TalvitiaColors.inkSub else TalvitiaColors.accent,
          bg = if (sActive) TalvitiaColors.brandSoft else if (sBad) TalvitiaColors.surfaceSunken else TalvitiaColors.accentSoft,
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
        ) {
          // Disabled while busy; when enabled but no wallet is selected or transfers is null, a
          // tap does nothing.
          TrailingAction(
            text = "下载",
            onClick = {
              val wallet = ctx.selected.value
              // Needs both a selected wallet and a transfer model
              if (wallet != null && transfers != null) {
                // The app cache directory is the download target.
                transfers.download(ctx.api, ctx.store, wallet, id, context.cacheDir)
              }
            },
            enabled = !busy,
            containerColor = if (busy) TalvitiaColors.surfaceSunken else TalvitiaColors.brandSoft,
          )
          // Unlike download, detail stays enabled while busy.
          TrailingAction(
            text = "详情",
            onClick = { onOpenDetail(id) },
            containerColor = TalvitiaColors.cardSoft,
            color = TalvitiaColors.ink,
          )
        }
      }
    }
  }
}
