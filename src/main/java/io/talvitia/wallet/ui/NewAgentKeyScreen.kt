/*
 * Builds the screen that issues a new agent key for the selected main account. NewAgentKeyScreen
 * creates every piece of state as remembered snapshot state and passes the same objects by
 * reference. GrantForm edits the form fields, and NewAgentKeyActionButton receives them along with
 * the key store, busy flag, message and issuedGrant. While issuedGrant holds a value, a dialog
 * shows the key ID, agent address, a QR code and the export string. Each of its exits clears
 * issuedGrant and calls onBack.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.ChainBusyOverlay
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.QrCodeView
import io.talvitia.wallet.ui.components.SecretField
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.AgentKeyStore

/**
 * 签发新 Agent Key：主账户签名授权 + 本机保存 agent 私钥。
 * agent 密钥库在本屏内部创建；成功后弹窗展示 Key ID、Agent 地址与导出串。
 */
@Composable
fun NewAgentKeyScreen(onBack: () -> Unit) {
    // The Activity-level context builds the key store from its applicationContext and is reused by
    // every copyText call in the dialog.
    val context = LocalContext.current
    val ctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    // agent 密钥库在本屏内部创建
    val agentKeyStore = remember(context) { AgentKeyStore(context.applicationContext) }

    // This flag is shared with NewAgentKeyActionButton, which drives the overlay at the bottom.
    val busy = remember { mutableStateOf(false) }
    // An empty string means no message; any other text makes the page show a message card above
    // the header.
    val msg = remember { mutableStateOf("") }
    val toast = LocalToast.current

    // ── 表单 ───────────────────────────────
    val alias = remember { mutableStateOf("") }
    // Every permission in AgentPermissions starts selected. It is a snapshot list so toggling an
    // entry recomposes the form.
    val perms = remember { mutableStateListOf<String>().apply { addAll(AgentPermissions.map { it.first }) } }
    // Caps and validity hold the raw text of their fields, starting at "1", "10" and "30", and
    // reach the action button unparsed.
    val dailyCap = remember { mutableStateOf("1") }
    val totalCap = remember { mutableStateOf("10") }
    val validDays = remember { mutableStateOf("30") }

    // 签发成功后展示（弹窗 QR + 可复制）
    val issuedGrant = remember { mutableStateOf<IssuedAgent?>(null) }

    // The whole page scrolls as one column, so a long permission list never pushes the action card
    // out of reach.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
          Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
            // The card is composed only for a non-empty message, so clearing msg to "" removes it
            // entirely.
            if (msg.value.isNotEmpty()) {
                SurfaceCard(contentPadding = PaddingValues(0.dp)) { WalletMessage(msg) }
            }

            SectionHeader("签发新 Key", subtitle = "主账户签名授权；agent 私钥只存本机")

            // GrantForm writes straight into these state objects, so the action button sees each
            // edit without any callback.
            SurfaceCard(contentPadding = PaddingValues(0.dp)) { GrantForm(ctx, alias, perms, dailyCap, totalCap, validDays) }

            // All form state plus busy, msg and issuedGrant goes to the button by reference; the
            // dialog below appears as soon as issuedGrant becomes non-null.
            SurfaceCard { NewAgentKeyActionButton(ctx, scope, agentKeyStore, busy, perms, dailyCap, totalCap, msg, validDays, alias, issuedGrant)(this, currentComposer, 0) }
          }
        }
    }

    // 签发成功：弹窗 QR + 各字段复制 + 导出串 + 安全告警
    issuedGrant.value?.let { grant ->
        TalvitiaDialog(
            onDismiss = { issuedGrant.value = null; onBack() },
            title = "签发成功",
            confirmText = "复制导出串",
            onConfirm = { copyText(context, grant.export) { toast.show(it) }; issuedGrant.value = null; onBack() },
            cancelText = "稍后",
            onCancel = { issuedGrant.value = null; onBack() },
        ) {
            // Each CopyLine adds its own trailing gap, so the two rows need no spacer between
            // them.
            Column(modifier = Modifier.fillMaxWidth()) {
                CopyLine("Key ID", grant.keyId, context, toast)
                CopyLine("Agent 地址", grant.agentAddress, context, toast)
                Spacer(Modifier.height(TalvitiaSpace.inline))
                QrCodeView(grant.export, "Agent Key 导出串", size = 170.dp)
                Spacer(Modifier.height(TalvitiaSpace.inline))
                // The export string hides itself again after 60_000 ms, which is 60 seconds, and
                // its action copies the same text as the confirm button.
                SecretField(
                    value = grant.export,
                    label = "导出串（含 agent 私钥）",
                    autoHideMillis = 60_000L,
                    onAction = { copyText(context, grant.export) { toast.show(it) } },
                )
                Spacer(Modifier.height(TalvitiaSpace.inline))
                // This warning is the last content in the dialog, shown under the export string in
                // the danger colour.
                Text(
                    "把上面的 fara_ 串交给自动化程序（含 agent 私钥，等同资产凭证）：仅限私有信道传递，本弹窗关闭后无法再次查看，只能撤销重签。",
                    color = TalvitiaColors.danger,
                    style = TalvitiaType.micro,
                )
            }
        }
    }

    // The overlay is driven only by the busy flag and is composed after the page and the dialog.
    ChainBusyOverlay(busy.value, "正在签发 Agent Key…")
}

/** 签发表单：名称、授权操作（按组勾选，可全选或只要上传）、日/总额度（FAR，0 = 不限）与有效天数。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GrantForm(ctx: WalletCtx, alias: MutableState<String>, perms: SnapshotStateList<String>, dailyCap: MutableState<String>, totalCap: MutableState<String>, validDays: MutableState<String>) {
    Column(Modifier.padding(TalvitiaSpace.card), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
        // When no account is selected, the label shows a placeholder instead of an address.
        FieldLabel("主账户", ctx.selected.value?.address ?: "未选择账户")
        GlassTextField(alias.value, { alias.value = it }, "名称（加密上链，仅本账户可读）")
    }
    FormDivider()
    Column(Modifier.padding(TalvitiaSpace.card), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count is perms.size, so it would overcount if the list ever held an id twice.
            Column(Modifier.weight(1f)) { FieldLabel("授权操作", "已选 ${perms.size} 项") }
            // Select-all clears before adding because a snapshot list keeps duplicates; for
            // example, adding all ids on top of two selected ones would leave those two listed
            // twice.
            TextButton({ perms.clear(); perms.addAll(AgentPermissions.map { it.first }) }) { NewAgentKeySelectAll() }
            // Upload-only replaces the whole selection with DefaultAgentPerms rather than merging
            // into it.
            TextButton({ perms.clear(); perms.addAll(DefaultAgentPerms) }) { NewAgentKeyUploadOnly() }
        }
        // Each group prints its name, then its chips in a FlowRow that wraps onto new lines when
        // the row runs out of width.
        for ((group, ops) in AgentPermGroups) {
            Text(group, color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) { PermissionChips(ops, perms) }
        }
    }
    FormDivider()
    Column(Modifier.padding(TalvitiaSpace.card), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
        // The hint is recomputed from the current text on every keystroke, so it always matches
        // what is typed.
        GlassTextField(dailyCap.value, { dailyCap.value = it }, "每日额度 (FAR)", keyboardType = KeyboardType.Decimal, hint = limitText(dailyCap.value))
        GlassTextField(totalCap.value, { totalCap.value = it }, "总额度 (FAR)", keyboardType = KeyboardType.Decimal, hint = limitText(totalCap.value))
        // Days use the plain number keyboard, while both FAR amounts use the decimal one.
        GlassTextField(validDays.value, { validDays.value = it }, "有效期（天）", keyboardType = KeyboardType.Number)
    }
}

/** 一行"标签:值 + 复制按钮"。 */
@Composable
private fun CopyLine(label: String, value: String, context: Context, toast: TalvitiaToast) {
    // Label and value stack on the left, and a round copy button sits at the far right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 值用 weight 占满，把复制按钮顶到右侧
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
            Text(value, color = TalvitiaColors.ink, style = TalvitiaType.mono)
        }
        Spacer(Modifier.width(TalvitiaSpace.inline))
        // The whole 32 dp pill is clickable, copies the value and reports through the toast.
        // Because the icon has a null description, the semantics line gives screen readers a
        // description built from the label.
        Box(
            modifier = Modifier
                .size(32.dp).clip(TalvitiaShape.pill)
                .background(TalvitiaColors.glassPanel)
                .border(1.dp, TalvitiaColors.glassPanelBorder, TalvitiaShape.pill)
                .clickable { copyText(context, value) { toast.show(it) } }
                .semantics { contentDescription = "复制$label" },
            contentAlignment = Alignment.Center,
        ) {
            TalvitiaIcon(R.drawable.ic_copy, null, tint = TalvitiaColors.brandDeep, size = 16.dp)
        }
    }
    // The trailing spacer comes after every row, including the last one, so rows placed back to
    // back keep an even gap.
    Spacer(Modifier.height(TalvitiaSpace.inline))
}
