/*
 * Shows the Agent Keys kept on this device for the selected wallet account. It lets the user
 * import a key from a fara_ export string or change a key's total limit. The screen keeps its
 * list, messages and busy flag in remembered Compose state, and load launches a refresh coroutine
 * on account change and after an import. An export string is base64url text of
 * keyId|master|address|private key hex. parseFaraExport reads that string and encrypts the key
 * through KeystoreVault, while rebuildAgentExport decrypts a stored record and writes the same
 * layout back.
 */
package io.talvitia.wallet.ui

import android.util.Base64
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.security.KeystoreVault
import io.talvitia.wallet.ui.anim.animatedFraction
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.anim.Motion
import io.talvitia.wallet.ui.anim.tweenColor
import io.talvitia.wallet.ui.components.*
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey
import io.talvitia.wallet.wallet.b64ToBytes
import io.talvitia.wallet.wallet.bytesToB64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds all screen state here and passes the MutableState objects themselves, not their values,
 * down to KeyCardContent and TopupAgentKeyAction; onNavigate is only called with the new-key
 * route.
 */
@Composable
fun AgentKeysScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val wctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    // One map per key, read by string keys such as key_id, revoked, expires_at, permissions and
    // the limit fields; a missing entry falls back to a default in the card loop.
    val keys = remember { mutableStateListOf<Map<String, Any?>>() }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val busyLabel = remember { mutableStateOf("链上处理中…") }
    val toast = LocalToast.current
    // 本机保管的 Agent Key（私钥经 Keystore 加密）
    val store = remember(context) { AgentKeyStore(context.applicationContext) }
    // localNames maps keyId to its local name; activeKeyId starts null and stays null when there
    // is no selected account.
    val localNames = remember { mutableStateOf(mapOf<String, String>()) }
    val activeKeyId = remember { mutableStateOf<String?>(null) }
    val importText = remember { mutableStateOf("") }
    val showImport = remember { mutableStateOf(false) }
    // A non-null topupFor opens the limit dialog for that key's map; topupAmount starts at "10"
    // and is not reset when the dialog closes.
    val topupFor = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val topupAmount = remember { mutableStateOf("10") }

    // Keyed on scope, wctx and store, so the lambda is rebuilt only when one of them changes; each
    // call starts a new refresh and does not cancel an earlier one.
    val load = remember(scope, wctx, store) {
        {
            scope.launch { agentKeysRefresh(wctx, store, keys, localNames, activeKeyId, message) }
            // Returning Unit makes the lambda type () -> Unit instead of leaking the launched Job
            // to callers.
            Unit
        }
    }
    // Runs on first composition and again whenever the selected address changes, including a
    // change to no selection.
    LaunchedEffect(wctx.selected.value?.address) { load() }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                SurfaceCard(contentPadding = PaddingValues(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.row), highlight = true) {
                    Text("Agent Key 是受限的委托密钥：授权后由本机代 agent 签名提交。", color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
                }
                if (message.value.isNotEmpty()) {
                    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                        Text(message.value, Modifier.padding(TalvitiaSpace.card), color = TalvitiaColors.ink, style = TalvitiaType.micro)
                    }
                }
                if (wctx.wallets.isEmpty()) {
                    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                        Text("请先在「钱包」中创建或导入一个账户", Modifier.padding(TalvitiaSpace.card), color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
                    }
                } else {
                    SectionHeader("我的 Agent Key", subtitle = "已注册的受限委托密钥，代签公开上传等操作")
                    CapsuleButton("新建 Agent Key", { onNavigate("wallet/agent-keys/new") }, Modifier.fillMaxWidth(), !busy.value)

                    // Epoch seconds, the same unit that expires_at is compared in below.
                    val now = System.currentTimeMillis() / 1000
                    SectionHeader("已签发的 Key（${keys.size}）", trailing = {
                        Text("导入", Modifier.clickable { showImport.value = true }, color = TalvitiaColors.brandDeep, style = TalvitiaType.captionStrong)
                    })
                    if (keys.isEmpty()) {
                        SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                            Text("还没有 Agent Key", Modifier.padding(TalvitiaSpace.card), color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
                        }
                    }
                    keys.forEachIndexed { idx, k ->
                        val id = k["key_id"]?.toString() ?: return@forEachIndexed
                        // Comparing the text accepts either Boolean true or the string "true";
                        // anything else, or no entry, counts as not revoked.
                        val revoked = k["revoked"]?.toString() == "true"
                        val expiresAt = (k["expires_at"] as? Number)?.toLong() ?: 0L
                        // An expires_at of 0 or none means the key never expires; with expiresAt
                        // 1000, now 1001 is expired and now 1000 is not.
                        val expired = expiresAt > 0 && now > expiresAt
                        val dailyLimit = (k["daily_limit"] as? Number)?.toLong() ?: 0L          // GF
                        val totalLimit = (k["total_limit"] as? Number)?.toLong() ?: 0L     // GF
                        val usedToday = (k["used_today"] as? Number)?.toLong() ?: 0L       // GF
                        val usedTotal = (k["used_total"] as? Number)?.toLong() ?: 0L       // GF
                        @Suppress("UNCHECKED_CAST")
                        val perms = ((k["permissions"] as? List<Any?>) ?: emptyList()).map { it.toString() }
                        SurfaceCard(Modifier.enterFade(idx), PaddingValues(0.dp)) {
                            KeyCardContent(id, revoked, expired, localNames, context, toast, perms, store, activeKeyId, message, usedToday, dailyLimit, usedTotal, totalLimit, expiresAt, wctx, scope, load, k, busyLabel, busy, topupAmount, topupFor)
                        }
                    }
                }
            }
        }
    }

    // ====== 导入代签 Key（绑定到当前账户 master）======
    if (showImport.value) {
        TalvitiaDialog(
            { showImport.value = false },
            "导入 Agent Key",
            "粘贴签发时导出的 fara_ 串（含 agent 私钥）。导入后可在本机用它代签公开上传。",
            "导入",
            {
                // runCatching turns any exception from Base64 decoding, hex parsing or Keystore
                // encryption into null, the same as a rejected string.
                val rec = runCatching { parseFaraExport(importText.value) }.getOrNull()
                val cur = wctx.selected.value
                // Checks run in this order: bad string, no account, other master. The record is
                // saved, the dialog closed and the field cleared only when all pass; otherwise the
                // dialog stays open and shows the message.
                when {
                    rec == null -> message.value = "导出串格式不正确"
                    cur == null -> message.value = "请先选择账户"
                    // The master is compared against the normalized selected address without
                    // regard to case.
                    !rec.master.equals(Crypto.normalizeAddress(cur.address), true) ->
                        message.value = "该 key 属于其他账户：" + rec.master
                    else -> { store.save(rec); showImport.value = false; importText.value = ""; message.value = "已导入 " + rec.keyId; load() }
                }
            },
            importText.value.isNotBlank(),
        ) {
            GlassTextField(importText.value, { importText.value = it }, "fara_ 导出串", singleLine = false)
        }
    }

    // ====== 调整总额度 ======
    val tf = topupFor.value
    if (tf != null) {
        val tid = tf["key_id"]?.toString().orEmpty()
        // For example, a total_limit of 0 or none shows "不限", and a positive value shows formatGf
        // of it plus " FAR".
        val limitStr = (tf["total_limit"] as? Number)?.let { val v = it.toLong(); if (v <= 0) "不限" else formatGf(v) + " FAR" } ?: "不限"
        TalvitiaDialog(
            { topupFor.value = null },
            "调整总额度",
            tid + " · 当前 " + limitStr,
            "确定",
            {
                // With no selected account, confirm returns without closing the dialog or changing
                // any state.
                val cur = wctx.selected.value ?: return@TalvitiaDialog
                // A blank field means 0, which is shown as unlimited; text that parseGf rejects
                // closes the dialog and sets a message before any chain call starts.
                val newTotal = if (topupAmount.value.isBlank()) 0L else (parseGf(topupAmount.value) ?: run { topupFor.value = null; message.value = "额度格式非法"; return@TalvitiaDialog })
                // The chain call runs off the main thread; the dialog closes once it succeeds.
                scope.launch(Dispatchers.Default) { TopupAgentKeyAction(wctx, cur, tid, newTotal, load, busyLabel, busy, message, topupFor)(this) }
            },
            !busy.value,
        ) {
            GlassTextField(
                topupAmount.value, { topupAmount.value = it },
                "新的总额度 (FAR，0 = 不限)", singleLine = true, keyboardType = KeyboardType.Decimal,
            )
        }
    }

    // 链上写操作期间的遮罩
    ChainBusyOverlay(busy.value, busyLabel.value)
}

/**
 * Rebuilds the list from the local AgentKeyStore only, keeping the records whose master matches
 * the selected account and clearing any message.
 */
private fun refreshAgentKeys(
    wctx: WalletCtx,
    store: AgentKeyStore,
    keys: SnapshotStateList<Map<String, Any?>>,
    localNames: MutableState<Map<String, String>>,
    activeKeyId: MutableState<String?>,
    message: MutableState<String>,
) {
    // 本机保管的、属于当前账户的 Agent Key
    val master = wctx.selected.value?.let { Crypto.normalizeAddress(it.address) }
    // With no selected account, master is null, so the list, names and active key all come out
    // empty or null.
    val mine = if (master == null) emptyList() else store.list().filter { it.master.equals(master, true) }
    localNames.value = mine.associate { it.keyId to it.name }
    activeKeyId.value = master?.let { store.activeKeyId(it) }
    keys.clear()
    // These maps hold only key_id, permissions and master, so readers fall back to their defaults
    // for revoked, expiry and limits.
    keys.addAll(mine.map { r ->
        mapOf("key_id" to r.keyId, "permissions" to r.permissions, "master" to r.master)
    })
    message.value = ""
}

/** 从本机 StoredAgentKey 重建可复制的 fara_ 代签 key 串。 */
internal fun rebuildAgentExport(rec: StoredAgentKey): String? = runCatching {
    // Decryption yields the UTF-8 hex text that parseFaraExport stored without 0x; any failure
    // here or below makes the function return null.
    val priv = String(KeystoreVault.decrypt(b64ToBytes(rec.encryptedPrivateKey)), Charsets.UTF_8)
    // The field order keyId|master|address|priv and the Base64 flags match what parseFaraExport
    // decodes and splits, so a rebuilt string can be imported again.
    val line = "${rec.keyId}|${Crypto.normalizeAddress(rec.master)}|${rec.address}|$priv"
    "fara_" + Base64.encodeToString(line.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}.getOrNull()

/** 表单项之间的细分隔线（左右留出卡片内边距）。 */
@Composable
fun FormDivider() = HorizontalDivider(Modifier.padding(horizontal = TalvitiaSpace.card), 1.dp, TalvitiaColors.divider)

/** 表单字段标题 + 可选副说明。 */
@Composable
fun FieldLabel(title: String, hint: String? = null) {
    Text(title, color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
    if (hint != null) {
        Spacer(Modifier.height(TalvitiaSpace.tight))
        Text(hint, color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
    }
}

/** 0 或留空 = 不限，否则 "x FAR"；非数字返回错误提示。 */
fun limitText(input: String): String {
    // Blank input gives 0 and so "不限"; input that parseGf rejects gives "格式非法"; any value of zero
    // or less also reads "不限".
    val v = if (input.isBlank()) 0L else (parseGf(input) ?: return "格式非法")
    return if (v <= 0) "不限" else formatGf(v) + " FAR"
}

/**
 * Returns null for text that lacks the fara_ prefix or starts with fara_ref_, has fewer than four
 * fields or a blank keyId, or has a key that is not exactly 64 hex digits after an optional 0x;
 * Base64 errors throw to the caller.
 */
private fun parseFaraExport(raw: String): StoredAgentKey? {
    val s = raw.trim()
    if (s.startsWith("fara_") && !s.startsWith("fara_ref_")) {
        val parts = String(Base64.decode(s.removePrefix("fara_"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8).split("|")
        if (parts.size < 4) return null
        val keyId = parts[0].trim(); if (keyId.isEmpty()) return null
        // Fields after the fourth are ignored.
        val pk = parts[3].trim().removePrefix("0x")
        if (pk.length != 64 || !pk.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        val address = Crypto.normalizeAddress(parts[2])
        // The address derived from the key must equal the claimed address, ignoring case, so a
        // mismatched pair is rejected before anything is encrypted.
        if (!Crypto.addressFromPrivateKey(Crypto.hexToBytes(pk)).equals(address, true)) return null       // fail closed
        val master = Crypto.normalizeAddress(parts[1])
        val pub = Crypto.publicKeyHex(Crypto.hexToBytes(pk))
        // Encrypts the hex text without 0x, not the raw key bytes, which is the form
        // rebuildAgentExport reads back as a string.
        val enc = bytesToB64(KeystoreVault.encrypt(pk.toByteArray(Charsets.UTF_8)))
        // The name is empty, the permissions list is empty and the creation time is in epoch
        // seconds.
        return StoredAgentKey(keyId, master, address, pub, enc, "", emptyList(), 0L, System.currentTimeMillis() / 1000)
    }
    return null
}

/** 已用 / 上限一行；有上限时画进度条，接近上限时叠加警示色。 */
@Composable
internal fun UsageLine(label: String, used: Long, limit: Long, delayMillis: Int = 0) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(40.dp), color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
        Text(formatGf(used) + " / " + (if (limit > 0) formatGf(limit) + " FAR" else "不限"), color = TalvitiaColors.ink, style = TalvitiaType.micro)
        Spacer(Modifier.width(TalvitiaSpace.inline))
        if (limit > 0) {
            // Clamping keeps an over-limit key at a full bar. For example, used 95 of 100 gives
            // 0.95 and danger, 60 gives accent, and 40 gives transparent; the color follows the
            // animated value, so it can change while the bar grows.
            val fraction = animatedFraction((used.toFloat() / limit).coerceIn(0f, 1f), delayMillis)
            val warn = animateColorAsState(
                if (fraction > 0.9f) TalvitiaColors.danger else if (fraction > 0.5f) TalvitiaColors.accent else Color.Transparent,
                tweenColor(Motion.STANDARD),
                label = "usageBarWarn",
            ).value
            Box(Modifier.weight(1f).height(5.dp).clip(TalvitiaShape.pill).background(TalvitiaColors.surfaceSunken)) {
                // The inner bar takes fraction of the track's width, and warn is painted over the
                // gradient, so a transparent warn leaves the gradient visible.
                Box(
                    Modifier.fillMaxWidth(fraction).height(5.dp).clip(TalvitiaShape.pill)
                        .background(Brush.linearGradient(TalvitiaColors.heroAccent))
                        .background(warn)
                )
            }
        } else {
            // Keeps the row's width layout the same when there is no limit and so no bar.
            Spacer(Modifier.weight(1f))
        }
    }
    // Placed after the row, so stacked UsageLines are spaced apart.
    Spacer(Modifier.height(TalvitiaSpace.tight))
}

/** 权限标签；未知权限直接显示其键名。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PermissionTags(perms: List<String>) {
    if (perms.isEmpty()) return
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
        verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
    ) {
        for (p in perms) {
            // A linear lookup by key; a key not in the table shows its raw name.
            val label = AgentPermissions.firstOrNull { it.first == p }?.second
            Surface(shape = TalvitiaShape.pill, color = TalvitiaColors.brandSoft, contentColor = TalvitiaColors.brandDeep) {
                Text(label ?: p, Modifier.padding(horizontal = TalvitiaSpace.inline, vertical = 2.dp), style = TalvitiaType.micro)
            }
        }
    }
}

/**
 * Pairs each permission key with its display label; every key named in AgentPermGroups appears
 * here.
 */
val AgentPermissions = listOf("create_intent" to "创建上传", "batch_commit" to "分段提交", "finalize" to "完成存储", "renew" to "续期", "terminate" to "终止", "collection_create" to "建集合", "append_record" to "集合挂文件", "create_key_envelope" to "建信封", "share_create" to "创建分享", "share_revoke" to "撤销分享")
val AgentPermGroups = listOf("上传流程" to listOf("create_intent", "batch_commit", "finalize"), "生命周期" to listOf("renew", "terminate"), "集合与信封" to listOf("collection_create", "append_record", "create_key_envelope"), "分享" to listOf("share_create", "share_revoke"))
/**
 * These are the same three keys as the upload-flow group above.
 */
val DefaultAgentPerms = listOf("create_intent", "batch_commit", "finalize")
