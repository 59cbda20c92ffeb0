/*
 * Renders the body of the upload card inside an AnimatedContentScope, so the caller can animate
 * between the two states it draws. The `empty` flag picks between a centred pick prompt and a row
 * that describes the chosen file. The row's summary line reads the current values of several
 * MutableState holders, so it recomposes whenever the name, privacy mode, duration or quote
 * changes. The re-pick button only launches the caller's picker launcher, and the chosen Uri goes
 * to whatever callback the caller registered with it.
 */
package io.talvitia.wallet.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

// Shows a pick prompt while no file is chosen, otherwise the chosen file with a summary of the upload settings.
@Composable
internal fun AnimatedContentScope.UploadDataAnimatedContent(
    empty: Boolean,
    picker: ManagedActivityResultLauncher<String, Uri>,
    erasure: Pair<Int, Int>,
    picked: MutableState<PickedFile?>,
    privateMode: MutableState<Boolean>,
    durationDays: MutableState<Long>,
    quote: MutableState<Long?>,
) {
    // The branch follows `empty`, not `picked.value`, so the caller must keep the two consistent.
    // If `empty` is false while `picked.value` is null, the row still shows, with a blank name and
    // the unknown-size text.
    if (empty) Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(TalvitiaShape.pill)
                    .background(TalvitiaColors.brandSoft),
                contentAlignment = Alignment.Center,
                content = {
                    TalvitiaIcon(
                        icon = R.drawable.ic_upload,
                        contentDescription = null,
                        tint = TalvitiaColors.brandDeep,
                        size = 20.dp,
                    )
                },
            )
            Spacer(Modifier.height(TalvitiaSpace.inline))
            Text(
                "点击选择文件",
                color = TalvitiaColors.ink,
                style = TalvitiaType.bodyStrong,
                textAlign = null,
            )
            Text(
                "任意类型 · 本机分片加密后上传 · 下方可随时改参数",
                color = TalvitiaColors.inkSub,
                style = TalvitiaType.micro,
                textAlign = null,
            )
        },
    ) else Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(TalvitiaShape.pill)
                    .background(TalvitiaColors.surface),
                contentAlignment = Alignment.Center,
                content = {
                    TalvitiaIcon(
                        icon = R.drawable.ic_file,
                        contentDescription = null,
                        tint = TalvitiaColors.brandDeep,
                        size = 20.dp,
                    )
                },
            )
            Spacer(Modifier.width(TalvitiaSpace.row))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Text(
                        picked.value?.name ?: "",
                        color = TalvitiaColors.ink,
                        style = TalvitiaType.bodyStrong,
                        textAlign = null,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    val size = picked.value?.size ?: -1L
                    val sizeTxt = if (size >= 0L) formatBytes(size) else "大小未知"
                    Text(
                        buildString {
                            // The size falls back to -1 when no file is held, and the size check
                            // treats any negative value as unknown. A size of 0 still goes through
                            // formatBytes, because the check is `>= 0`.
                            append(sizeTxt)
                            // The summary has five parts joined by " · " in a fixed order: size,
                            // privacy mode, erasure label, days, then the estimated fee.
                            append(" · ")
                            // Reading `privateMode.value` here subscribes this Text to the toggle,
                            // so flipping it redraws the summary without any other signal.
                            append(if (privateMode.value) "私有加密" else "公开")
                            append(" · ")
                            // The pair is passed in order, first then second, and the displayed
                            // text is whatever erasureLabel builds from those two Ints.
                            append(
                                StoragePipeline.erasureLabel(
                                    erasure.first,
                                    erasure.second,
                                ),
                            )
                            // This separator sits between the erasure label and the duration, so
                            // no label is run together with the next part.
                            append(" · ")
                            // The Long is appended as a bare number with no formatting, so 30 days
                            // reads as "30" followed by the day unit in the next append.
                            append(durationDays.value)
                            // This literal ends the duration part and starts the estimate part, so
                            // the fee label always follows the estimate prefix.
                            append(" 天 · 预计 ")
                            // The quote is null before an estimate exists; it then reads as pending.
                            append(feeLabel(quote.value ?: -1L))
                        },
                        color = TalvitiaColors.inkSub,
                        style = TalvitiaType.micro,
                        textAlign = null,
                    )
                },
            )
            TextButton(
                onClick = { picker.launch("*/*") },
                modifier = Modifier.semantics(
                    mergeDescendants = false,
                    properties = {
                        contentDescription = "重新选择文件"
                    },
                ),
                content = { Text("重新选择") },
            )
        },
    )
}
