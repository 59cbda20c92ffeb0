/*
 * Builds the upload settings panel from state handles that the caller owns. The panel has an
 * encryption toggle, an optional signing-identity picker, a retention choice, and a badge showing
 * the erasure label and node count. Chip taps write straight into the shared MutableState values,
 * so the caller's recomposition and any later read of those values see the same selection. The
 * signing section appears only for public uploads when local agent keys exist. It compares the
 * full key list with the upload-eligible list to report how many keys are left out.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredAgentKey

/**
 * privateMode, localAgents, agentKeyId, durationDays and minerCount are read and written here but
 * held by the caller. uploadAgents and erasure are plain values fixed for this instance.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class UploadDataSurfaceContent(
    private val privateMode: MutableState<Boolean>,
    private val localAgents: MutableState<List<Pair<StoredAgentKey, String>>>,
    private val uploadAgents: List<Pair<StoredAgentKey, String>>,
    private val agentKeyId: MutableState<String?>,
    private val durationDays: MutableState<Long>,
    private val erasure: Pair<Int, Int>,
    private val minerCount: MutableState<Int>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(TalvitiaSpace.card)) {
            Text(text = "加密方式", color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                // Both chips read the same boolean, so exactly one of them shows as selected at a
                // time.
                CreamChip("私有加密", privateMode.value, { privateMode.value = true })
                CreamChip("公开", !privateMode.value, { privateMode.value = false })
            }
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            // The hint text follows the same boolean as the chips above, so it switches between
            // the encrypted and plaintext descriptions on the same recomposition.
            Text(text = if (privateMode.value) "分段 AES-GCM 加密，仅本人或分享对象可解密；上传后访问策略为「私有」" else "明文分片，知道 intent id 即可下载；上传后访问策略为「公开」", color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
        }
        // Signing identity picker only applies to public uploads with local agent keys
        if (!privateMode.value && (localAgents.value.isNotEmpty())) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = TalvitiaSpace.card), color = TalvitiaColors.divider)
            Column(modifier = Modifier.padding(TalvitiaSpace.card)) {
                Text(text = "签名身份", color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
                Spacer(modifier = Modifier.height(TalvitiaSpace.tight))
                Text(text = "Agent Key 代签消耗它自己的 nonce 与额度，私钥不出本机", color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
                Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
                FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                    AgentKeyChips(agentKeyId, uploadAgents)
                }
                // Counts excluded keys by list size alone: with 5 local keys and 3 eligible ones
                // the note reports 2, and a zero or negative difference shows no note.
                val hidden = localAgents.value.size - uploadAgents.size
                if (hidden > 0) {
                    Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
                    Text(text = "另有 " + hidden + " 把 key 因撤销/过期/权限不足不可用于上传", color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = TalvitiaSpace.card), color = TalvitiaColors.divider)
        Column(modifier = Modifier.padding(TalvitiaSpace.card)) {
            Text(text = "保存时长", color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                // Only 7, 30 and 90 days are offered; if durationDays holds another value such as
                // 14, no chip appears selected until one is tapped.
                for (days in listOf(7L, 30L, 90L)) {
                    CreamChip("" + days + "天", durationDays.value == days, { durationDays.value = days })
                }
            }
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // A negative minerCount marks the node count as unknown, so -1 shows the
                // unknown-node text while 0 still shows "0 节点".
                CreamBadge(if (minerCount.value >= 0) {
                    "" + StoragePipeline.erasureLabel(erasure.first, erasure.second) + " · " + minerCount.value + " 节点"
                } else {
                    "" + StoragePipeline.erasureLabel(erasure.first, erasure.second) + " · 节点数未知"
                }, TalvitiaColors.accent, TalvitiaColors.accentSoft)
            }
        }
    }
}
