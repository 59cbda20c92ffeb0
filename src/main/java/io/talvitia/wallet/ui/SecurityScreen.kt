/*
 * Builds the security settings page: a lock area, a dialog for setting or changing the PIN, and an
 * address book section. SecurityScreen keeps the lock mode and two dialog flags in Compose state
 * and passes them to SecurityScreenColumnContent. It shows PinSetupDialog while either flag is set
 * and hands the chosen PIN to applyPin. When a PIN already exists, the dialog first checks the
 * current PIN on a background thread, then asks for the new PIN twice. ContactsSection mirrors
 * ContactStore in a local list and reloads the session's contacts after each add or remove.
 */
package io.talvitia.wallet.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import io.talvitia.wallet.security.LockMode
import io.talvitia.wallet.security.LockStore
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionTitle
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.Contact
import io.talvitia.wallet.wallet.ContactStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SecurityScreen() {
    val context = LocalContext.current
    val toast = LocalToast.current
    // Remembered, so recompositions reuse one LockStore instead of building one from the context
    // each time.
    val store = remember { LockStore(context) }
    val scope = rememberCoroutineScope()
    // Seeded from store.mode only once, so later mode changes must be written into this state,
    // which is why applyPin receives it.
    val modeState = remember { mutableStateOf(store.mode) }
    // Either flag opens the same dialog below, and dismissing it clears both.
    val showSetup = remember { mutableStateOf(false) }
    val showChange = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
    PageColumn {
        StateBlock(
            io.talvitia.wallet.R.drawable.ic_alert, "删除账户请在「账户管理」中进行", "在钱包主页点账户卡的「⋯ → 删除账户」，操作不可撤销", "", {})
        // Gets the same state holders, so whatever it sets on showSetup or showChange opens the
        // PIN dialog below.
        SecurityScreenColumnContent(context, store, toast, modeState, showSetup, showChange)

        // 安全与铁律
        SectionTitle("安全与铁律")
        SurfaceCard(title = "安全说明") {
            StateBlock(io.talvitia.wallet.R.drawable.ic_lock, "锁定下不可操作", "锁定状态禁止查看余额、转账、或任何涉及私钥的操作")
            StateBlock(io.talvitia.wallet.R.drawable.ic_arrow_up, "切后台立即锁", "app 切到后台即锁；再回来必须重新认证")
            StateBlock(io.talvitia.wallet.R.drawable.ic_spark, "冷启动必输", "未启用锁时：打开 app 即进、无需解锁；启用 PIN 后：冷启动必输一次，之后切后台即锁、回来再认证。这样设计只因为「私钥主密钥要靠你的解锁确认才读得出来」")
            StateBlock(io.talvitia.wallet.R.drawable.ic_lock, "生物识别", "v1 未开放；按铁律请改用 PIN")
            Text("错误 5 次 → 冷却 30s", style = TalvitiaType.bodySmall, color = TalvitiaColors.inkSub)
            Text("不可用于交易签名：跨链签名标题带随机 request_id + 有效窗；硬件需交互式逐次确认", style = TalvitiaType.caption, color = TalvitiaColors.inkFaint)
        }
    }
    }

    if (showSetup.value || showChange.value) {
        // Read on each recomposition while the dialog is open; true means the dialog starts at the
        // current-PIN step.
        val needVerify = store.hasPin()
        PinSetupDialog(store = store, needVerify = needVerify,
            onDismiss = { showSetup.value = false; showChange.value = false },
            onConfirm = { chosen ->
                // 锁关闭时设 PIN 的目标模式为 PIN，否则沿用当前模式
                applyPin(store, chosen, if (modeState.value == LockMode.OFF) LockMode.PIN else modeState.value, toast, modeState, showSetup, showChange)
            },)
    }
}

/**
 * A two-step PIN dialog whose step is chosen by needVerify && pin.value.isEmpty(). The new-PIN
 * field is hidden during verification, so pin stays empty until verified flips needVerify to
 * false.
 */
@Composable
private fun PinSetupDialog(store: LockStore, needVerify: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val old = remember { mutableStateOf("") }; val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }; val error = remember { mutableStateOf("") }
    val verifying = remember { mutableStateOf(false) }
    // Once the current PIN is confirmed the dialog goes on to the new one.
    val verified = remember { mutableStateOf(false) }
    // Shadowing lets every check below read a single flag that already accounts for a passed
    // verification.
    @Suppress("NAME_SHADOWING") val needVerify = needVerify && !verified.value

    // PIN 须为 4-12 位数字
    fun valid(s: String) = Regex("^\\d{4,12}$").matches(s)
    val title = if (needVerify && pin.value.isEmpty()) "验证当前 PIN" else "设置新 PIN"
    // verifying is tested first, so the label shows progress even though the step condition still
    // holds during the check.
    val primaryLabel = when {
        verifying.value -> "验证中…"
        needVerify && pin.value.isEmpty() -> "下一步"
        else -> "保存"
    }
    // Dismissal is ignored while a check runs, so the dialog stays open until the background
    // result is posted.
    TalvitiaDialog(onDismiss = { if (!verifying.value) onDismiss() }, title = title,
        confirmText = primaryLabel,
        onConfirm = {
            error.value = ""
            if (needVerify && pin.value.isEmpty()) {
                // The format is checked before verifyPin, so malformed input never reaches the
                // store.
                if (!valid(old.value)) error.value = "PIN 应为 4-12 位数字"
                else {
                    // This disables the confirm button through confirmEnabled and blocks
                    // dismissal, so a second thread cannot start during the check.
                    verifying.value = true
                    // 验当前 PIN 在后台线程进行，结果回主线程处理
                    Thread {
                        val ok = store.verifyPin(old.value)
                        // Posting to the main looper keeps every Compose state write on the main
                        // thread, with only the verifyPin call off it.
                        Handler(Looper.getMainLooper()).post {
                            verifying.value = false
                            // On success the typed old PIN is cleared from state and the new PIN is asked for.
                            if (!ok) error.value = "当前 PIN 不正确" else { old.value = ""; verified.value = true }
                        }
                    }.start()
                }
            } else if (!valid(pin.value)) error.value = "PIN 应为 4-12 位数字"
            else if (pin.value != confirm.value) error.value = "两次输入不一致"
            else { onConfirm(pin.value) }
        },
        confirmEnabled = !verifying.value,
        content = {
        if (needVerify && pin.value.isEmpty()) PinField("当前 PIN", old.value) { old.value = it }
        else {
            // After verification the format is checked before the match, so "12" typed in both
            // fields gets the format error, not the mismatch one.
            PinField("新 PIN（4-12 位数字）", pin.value) { pin.value = it }
            PinField("再输入一遍", confirm.value) { confirm.value = it }
        }
        if (error.value.isNotEmpty()) Text(error.value, style = TalvitiaType.caption, color = TalvitiaColors.danger, maxLines = 2, overflow = TextOverflow.Ellipsis)
    },)
}

/**
 * The number keyboard and masking do not filter input, so a non-digit can still arrive and is
 * rejected only by valid().
 */
@Composable
private fun PinField(label: String, value: String, onValueChange: (String) -> Unit) {
    GlassTextField(value = value, onValueChange = onValueChange, placeholder = label,
        mono = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done,)
}


/**
 * Lists the saved contacts with a delete button each, plus a form that adds a contact after
 * checking the name and the address.
 */
@Composable
fun ContactsSection() {
    val context = LocalContext.current
    val toast = LocalToast.current
    val store = remember { ContactStore(context) }
    // The session's list, which the other screens read, follows each change made here.
    val ctx = rememberWalletCtx()
    // Seeded from store.list() once; an add rebuilds the list from the store, while a remove drops
    // entries locally.
    val list = remember { mutableStateListOf<Contact>().apply { addAll(store.list()) } }
    SurfaceCard {
        if (list.isEmpty()) StateBlock(io.talvitia.wallet.R.drawable.ic_plus, "还没有联系人", "转账成功后会自动收录收款人，也可在下方手动添加")
        else list.forEach { c ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = TalvitiaSpace.inline), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(c.name, style = TalvitiaType.bodyStrong)
                    Text(c.address, style = TalvitiaType.mono, color = TalvitiaColors.inkSub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Every local entry with that address is removed, matching the store's removal by
                // address, and then the session list is reloaded.
                TextButton(onClick = { store.remove(c.address); list.removeAll { it.address == c.address }; ctx.reloadContacts() }) { Text("删除", color = TalvitiaColors.danger) }
            }
        }
        Spacer(Modifier.height(TalvitiaSpace.inline))
        // The form state lives inside the card content and is cleared only after a successful add,
        // so rejected input stays editable.
        val nm = remember { mutableStateOf("") }; val addr = remember { mutableStateOf("") }
        GlassTextField(value = nm.value, onValueChange = { nm.value = it }, placeholder = "姓名/备注")
        Spacer(Modifier.height(TalvitiaSpace.inline))
        GlassTextField(value = addr.value, onValueChange = { addr.value = it }, placeholder = "地址 0x…", mono = true)
        Spacer(Modifier.height(TalvitiaSpace.inline))
        CapsuleButton("添加联系人", onClick = {
            val a = addr.value.trim()
            when {
                // The name is checked first, so when both fields are bad only the name toast
                // appears.
                nm.value.isBlank() -> toast.show("请填写姓名", true)
                // This needs 0x followed by exactly 40 hex digits, a 42-character address.
                !(Regex("^0x[0-9a-fA-F]{40}$").matches(a)) -> toast.show("地址格式不正确（0x + 40 位十六进制）", true)
                else -> { store.add(a, nm.value.trim()); list.clear(); list.addAll(store.list()); ctx.reloadContacts(); nm.value = ""; addr.value = ""; toast.show("已添加") }
            }
        }, modifier = Modifier.fillMaxWidth())
    }
}
