/*
 * Renders the full-width "生成并注册" capsule button inside a column and, on click, validates the form
 * before starting agent-key issuance in the background. The invoke body skips when Compose reports
 * nothing changed. Otherwise it wraps itself in trace events, builds a click handler cached in the
 * composer, and draws the button, which stays disabled while busy is true. The click path reads
 * the shared form states (limits, permissions, selected wallet) at click time, so edits made after
 * composition still apply. Validation failures are reported through message, and only input that
 * passes reaches issueAgentKey.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.wallet.AgentKeyStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 「生成并注册」按钮：busy 期间禁用。 */
internal class NewAgentKeyActionButton(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val agentStore: AgentKeyStore,
    private val busy: MutableState<Boolean>,
    private val selectedPerms: SnapshotStateList<String>,
    private val dailyLimit: MutableState<String>,
    private val totalLimit: MutableState<String>,
    private val message: MutableState<String>,
    private val days: MutableState<String>,
    private val name: MutableState<String>,
    private val issued: MutableState<IssuedAgent?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when the changed flags mark the inputs as unchanged and the composer allows
        // skipping; the group must then be closed with skipToGroupEnd before returning.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1594357998,
                    changed,
                    -1,
                    "io.talvitia.wallet.ui.NewAgentKeyScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NewAgentKeyScreen.kt:192)"
                )
            }
            // enabled is read from busy here, so any change to busy recomposes the button with the
            // new state.
            val enabled = !busy.value
            // 点击回调按 ctx / scope / agentStore 缓存
            composer.startReplaceGroup(616335206)
            // The handler is rebuilt when any of these three objects is a different instance, or
            // on first composition when rememberedValue returns Composer.Empty.
            val invalid = composer.changedInstance(ctx) or
                composer.changedInstance(scope) or
                composer.changedInstance(agentStore)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = {
                    onGenerateClick(
                        ctx, selectedPerms, scope, dailyLimit, totalLimit,
                        message, agentStore, busy, days, name, issued,
                    )
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            // The button is run as a composable lambda through this composer, as the lambda above is.
            val button: @Composable () -> Unit = { CapsuleButton("生成并注册", onClick, Modifier.fillMaxWidth(), enabled) }
            @Suppress("UNCHECKED_CAST")
            (button as (Composer, Int) -> Unit)(composer, 0)

            // Closes the trace section opened above; it runs only when tracing is active, matching
            // the start call.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }

    private fun onGenerateClick(
        ctx: WalletCtx,
        selectedPerms: SnapshotStateList<String>,
        scope: CoroutineScope,
        dailyLimit: MutableState<String>,
        totalLimit: MutableState<String>,
        message: MutableState<String>,
        store: AgentKeyStore,
        busy: MutableState<Boolean>,
        days: MutableState<String>,
        name: MutableState<String>,
        issued: MutableState<IssuedAgent?>,
    ) {
        // With no wallet selected, the click does nothing and leaves no message.
        val wallet = ctx.selected.value ?: return
        // A blank limit means unlimited and becomes 0. For example, daily "" and total "5" give d
        // = 0 and t = parseGf("5").
        val d = if (dailyLimit.value.isBlank()) 0L else parseGf(dailyLimit.value)
        val t = if (totalLimit.value.isBlank()) 0L else parseGf(totalLimit.value)
        // A null from parseGf for either limit stops the click here, before permissions are
        // checked.
        if (d == null || t == null) {
            message.value =
                "限额格式非法（FAR，最多 8 位小数；留空或 0 表示不限）"
            return
        }
        if (selectedPerms.isEmpty()) {
            message.value = "至少勾选一项授权操作"
            return
        }
        // Issuance runs on Dispatchers.Default, so the click handler returns at once without
        // waiting for it.
        scope.launch(Dispatchers.Default) { issueAgentKey(ctx, wallet, selectedPerms, d, t, store, busy, message, days, name, issued) }
    }
}
