package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.DealOps
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.DetailRow
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The DealActionDialog composable draws the confirmation dialog for storage deals and keeps its form state.
@Composable
private fun DealActionDialog(
  action: String, intent: JsonObject, ctx: WalletCtx,
  onDismiss: () -> Unit, onSubmit: (String) -> Unit,
) {
  val scope = rememberCoroutineScope()
  // Without an intent_id the dialog draws nothing, because every action needs that id.
  val intentId = str(intent, "intent_id") ?: return
  var processing by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  var note by remember { mutableStateOf("") }
  /** 续期时长（天）。 */
  var days by remember { mutableStateOf(30L) }
  /** 续期预计锁费，<0 表示计算中/失败。 */
  var quote by remember { mutableStateOf(-1L) }
  var reason by remember { mutableStateOf("") }
  /** access 的目标状态：public / restricted / blocked。 */
  var access by remember { mutableStateOf("public") }
  var amount by remember { mutableStateOf("1") }

  // 续期：时长变化即重新报价。
  LaunchedEffect(action, days) {
    // The effect is keyed on action and days, so picking another day chip cancels the running
    // quote and starts a new one.
    if (action != "renew") return@LaunchedEffect
    val (k, n) = DealOps.erasureOf(intent)
    // Any failure while quoting leaves quote at -1, which the fee row shows as "…" instead of a
    // number.
    quote = runCatching {
      // A missing or zero file_size becomes 1 and a missing or zero segment_size becomes
      // 4_194_304, so a quote can still be requested.
      val fileSize = longOrZero(intent, "file_size").takeIf { it > 0 } ?: 1L
      val segmentSize = longOrZero(intent, "segment_size").toInt().takeIf { it > 0 } ?: 4_194_304
      DealOps.quoteRenewal(ctx.api, fileSize, segmentSize, k, n)
    }.getOrDefault(-1L)
  }

  // processingSigner sets both the button label and whether the button is enabled, so a second
  // submit is blocked while one is running.
  val processingSigner = processing
  val title = when (action) {
    "renew" -> "续期存储"; "access" -> "访问策略"; "terminate" -> "终止存储"; else -> "永久存储基金"
  }
  TalvitiaDialog(
    onDismiss = { processing = false; onDismiss() },
    title = title,
    confirmText = if (processingSigner) "处理中…" else "签名并提交",
    onConfirm = {
      processing = true; error = ""; note = ""
      scope.launch {
        try {
          // Any action other than renew, access or terminate is treated as endowment funding. A
          // bad amount makes drawAmount fail inside the try, and the message is shown as an error.
          val submitAction = when (action) {
            "renew" -> WalletAction.DealRenew(intentId, days)
            "access" -> WalletAction.DealAccess(intentId, access)
            "terminate" -> WalletAction.DealTerminate(intentId, reason)
            else -> WalletAction.FundEndowment(intentId, drawAmount(amount))
          }
          val sign = ctx.manager.submit(submitAction)
          // Approval needs the value returned by submit, so these two steps must stay in this
          // order.
          ctx.manager.approve(ctx.walletId, ctx.sessionId, sign)
          // onSubmit runs only after both submit and approve succeed.
          note = "已提交"; onSubmit(intentId)
        } catch (t: Throwable) {
          // An exception with no message still shows a generic failure text.
          error = t.message ?: "提交失败"
        } finally { processing = false }
      }
    },
    confirmEnabled = !processingSigner,
    destructive = action == "terminate",
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), horizontalAlignment = Alignment.Start) {
      when (action) {
        "renew" -> {
          Text("按新时长重新锁定存储费，数据到期时间顺延。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
            listOf(7L, 30L, 90L).forEach { d ->
              CreamChip(label = "${d}天", selected = days == d, onClick = { days = d })
            }
          }
          DetailRow("预计锁费", if (quote < 0) "…" else "${formatGf(quote)} FAR")
        }
        "terminate" -> {
          Text("终止后未消耗的费用按链规则退款 / 销毁，并生成删除任务；数据不可再取。", color = TalvitiaColors.danger, style = TalvitiaType.caption)
          GlassTextField(value = reason, onValueChange = { reason = it }, label = "原因（可选）")
        }
        "access" -> {
          Text("控制数据访问状态；受限/封禁由链侧网关执行。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
            listOf("public" to "公开", "restricted" to "受限", "blocked" to "封禁").forEach { (s, label) ->
              CreamChip(label = label, selected = access == s, onClick = { access = s })
            }
          }
        }
        else -> {
          Text("向永久存储基金充值：到期后由基金接管，数据不随到期被清理。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          GlassTextField(value = amount, onValueChange = { amount = it }, keyboardType = KeyboardType.Decimal, label = "金额 (FAR)")
        }
      }
      if (error.isNotEmpty()) Text(briefError(error), color = TalvitiaColors.danger, style = TalvitiaType.micro, maxLines = 3)
      if (note.isNotEmpty()) Text(note, color = TalvitiaColors.brandDeep, style = TalvitiaType.micro, maxLines = 3)
    }
  }
}
