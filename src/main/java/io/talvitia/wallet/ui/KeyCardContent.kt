/*
 * Renders one agent key's card inside the caller's column. The card shows a header with the name,
 * a shortened key ID and a status badge, then permission tags, a signing-identity section, and
 * usage with expiry, plus action buttons when the key is not revoked. All state is hoisted: the
 * caller passes MutableState holders for names, active key, message, busy flags and top-up target,
 * and this code reads or writes them. The private key is looked up once per composition, and its
 * presence along with revoked and expired decides between identity chips and an import hint.
 * Extend and revoke run on Dispatchers.Default in the caller's scope, while the top-up button only
 * sets topupFor and topupAmount.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import android.content.Context
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaIconSize
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.AgentKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 卡片内容：行1 名称 + Key ID复制 + 状态徽章 / 授权操作 / 代签身份(互斥) / 额度+到期 / 操作(无描述)。
@Composable
internal fun ColumnScope.KeyCardContent(
    keyId: String,
    revoked: Boolean,
    expired: Boolean,
    localNames: MutableState<Map<String, String>>,
    context: Context,
    toast: TalvitiaToast,
    permsList: List<String>,
    agentStore: AgentKeyStore,
    activeKeyId: MutableState<String?>,
    message: MutableState<String>,
    usedToday: Long,
    dailyLimitU: Long,
    usedTotal: Long,
    totalLimitU: Long,
    expiresAt: Long,
    ctx: WalletCtx,
    scope: CoroutineScope,
    refresh: () -> Unit,
    keyFields: Map<String, Any?>?,
    busyLabel: MutableState<String>,
    busy: MutableState<Boolean>,
    topupAmount: MutableState<String>,
    topupFor: MutableState<Map<String, Any?>?>,
) {
    // key is null when agentStore has no entry for this ID, and that null alone is enough to send
    // the identity section to the import hint below.
    val key = agentStore.get(keyId)
    Column(Modifier.padding(TalvitiaSpace.card)) {
        // === 行1 名称 + Key ID复制 + 状态徽章 ===
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name and ID column all leftover width, so the status badge at
            // the row's end keeps its natural size and long names ellipsize instead of pushing it
            // out.
            Column(Modifier.weight(1f)) {
                // Falls back to the locked-name placeholder whenever localNames has no entry for
                // keyId, for example before names are decrypted or for a key named elsewhere.
                Text(localNames.value[keyId] ?: "🔒 加密名称", style = TalvitiaType.headline, color = TalvitiaColors.ink, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Key ID 等宽字体 (TalvitiaType.code), 截断显示
                    Text(ellipsize(keyId, 18), style = TalvitiaType.code, color = TalvitiaColors.inkSub, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.width(TalvitiaSpace.inline))
                    // copy 按钮单独绑 onClick + a11y label "复制 Key ID"
                    Box(
                        Modifier.size(TalvitiaSpace.bullet).clip(TalvitiaShape.pill)
                            .clickable { copyText(context, keyId) { toast.show(it) } }
                            .semantics { contentDescription = "复制 Key ID" },
                        contentAlignment = Alignment.Center
                    ) {
                        TalvitiaIcon(R.drawable.ic_copy, null, tint = TalvitiaColors.inkSub, size = TalvitiaIconSize.xs)
                    }
                }
            }
            // revoked is tested before expired, so a key that is both shows the revoked badge; the
            // default active badge appears only when neither flag is set.
            if (revoked) CreamBadge("已撤销", TalvitiaColors.inkSub, TalvitiaColors.surfaceSunken)
            else if (expired) CreamBadge("已过期", TalvitiaColors.danger, TalvitiaColors.dangerSoft)
            else CreamBadge("生效中")
        }
        FormDivider()
        // === 授权操作 ===
        Column(Modifier.padding(TalvitiaSpace.card)) {
            Text("授权操作", style = TalvitiaType.captionStrong, color = TalvitiaColors.inkSub)
            Spacer(Modifier.height(TalvitiaSpace.inline))
            PermissionTags(permsList)
        }
        FormDivider()
        // === 代签身份互斥分支 (本机有私钥且仍生效 -> 代签操作 / 否则 -> 导入提示) ===
        Column(Modifier.padding(TalvitiaSpace.card)) {
            Text("代签身份", style = TalvitiaType.captionStrong, color = TalvitiaColors.inkSub)
            Spacer(Modifier.height(TalvitiaSpace.inline))
            // All three conditions must hold: a key whose private key is present locally but is
            // revoked or expired gets the same import hint as one with no local key.
            if (key != null && !revoked && !expired) {
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                    AgentKeyIdentityChips(
                        keyId, agentStore, key, toast,
                        context, activeKeyId, message
                    )
                }
            } else {
                Text("本机没有该 key 的私钥（其他设备签发或已清除），无法代签；可导入 fara_ 串。", style = TalvitiaType.micro, color = TalvitiaColors.inkFaint)
            }
        }
        FormDivider()
        // === 额度使用 + 到期 ===
        Column(Modifier.padding(TalvitiaSpace.card)) {
            Text("额度使用", style = TalvitiaType.captionStrong, color = TalvitiaColors.inkSub)
            Spacer(Modifier.height(TalvitiaSpace.inline))
            UsageLine("日用", usedToday, dailyLimitU)
            // Only the total line delays its bar, by 90 ms; the daily line uses UsageLine's
            // default.
            UsageLine("累计", usedTotal, totalLimitU, 90)
            Spacer(Modifier.height(TalvitiaSpace.tight))
            // Any expiresAt of zero or below shows the never-expires text instead of a formatted
            // date, so 0 acts as the no-expiry value here.
            Text("到期 " + (if (expiresAt > 0) formatEpochUnix(expiresAt) else "永不过期"), style = TalvitiaType.micro, color = TalvitiaColors.inkFaint)
        }
        // === 操作(无描述) ===
        if (!revoked) {
            // The divider sits inside the revoked check, so a revoked card ends after the usage
            // section with no trailing divider and no buttons.
            FormDivider()
            // The extend and top-up buttons split the remaining width equally through weight(1f),
            // while the revoke button keeps a fixed 92.dp width.
            Row(Modifier.fillMaxWidth().padding(TalvitiaSpace.card), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
                // If ctx.selected.value is null the tap does nothing. Otherwise extendKey runs off
                // the main thread with refresh, busyLabel, busy and message passed in. Every
                // button here is disabled while busy.value is true.
                CapsuleSecondary("延长30天", onClick = { ctx.selected.value?.let { s -> scope.launch(Dispatchers.Default) { extendKey(ctx, s, keyId, refresh, busyLabel, busy, message) } } }, modifier = Modifier.weight(1f), enabled = !busy.value)
                // Top-up only stages state: topupFor receives this card's keyFields and the amount
                // is prefilled from formatGf(totalLimitU), or "10" when that returns an empty
                // string; the caller acts on topupFor.
                CapsuleSecondary("加额度", onClick = {
                    topupFor.value = keyFields
                    topupAmount.value = formatGf(totalLimitU).ifEmpty { "10" }
                }, modifier = Modifier.weight(1f), enabled = !busy.value)
                // 撤销按钮: 在后台协程执行撤销
                CapsuleSecondary("撤销", onClick = { ctx.selected.value?.let { s -> scope.launch(Dispatchers.Default, block = RevokeAgentKeyAction(ctx, s, keyId, agentStore, refresh, busyLabel, busy, message, activeKeyId)) } }, modifier = Modifier.width(92.dp), enabled = !busy.value, color = TalvitiaColors.danger)
            }
        }
    }
}
