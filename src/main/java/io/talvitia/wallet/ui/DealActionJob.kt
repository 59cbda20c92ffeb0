/*
 * Runs one contract management action as a suspend job, signing with the wallet's stored private
 * key and reporting a one-line summary through onDone. The action string selects renew, terminate
 * or access-policy update, and any other value becomes a permanent-fund top-up. The MutableState
 * parameters supply the inputs and expose working, error and note to the UI. working is set true
 * first and cleared in finally, so it drops on every exit.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.DealOps
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 对合约执行管理操作（续期、终止、访问策略，其余动作按永久基金充值处理），结果通过 [onDone] 回报。 */
internal suspend fun dealActionJob(
    action: String,
    ctx: WalletCtx,
    wallet: StoredWallet,
    intentId: String,
    onDone: (String) -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    note: MutableState<String>,
    renewDays: MutableState<Long>,
    terminateReason: MutableState<String>,
    accessPolicy: MutableState<String>,
    topUpGf: MutableState<String>,
) {
    working.value = true
    error.value = ""
    note.value = ""
    try {
        // The key lookup runs on the IO dispatcher; a null key throws, and the catch below turns
        // that into the error text.
        val privateKey = withContext(Dispatchers.IO) { ctx.store.privateKey(wallet.address) }
            ?: throw IllegalStateException("私钥不可用")
        val api = ctx.api
        val creator = wallet.address
        when (action) {
            "renew" -> {
                // Days become seconds, e.g. 30 days gives 2,592,000.
                val res = DealOps.renew(api, creator, privateKey, intentId, renewDays.value * 86400L)
                onDone(
                    "已续期至 ${formatEpochUnix(res.longOrZero("expires_at_unix"))} · " +
                        "新锁费 ${formatGf(res.longOrZero("new_locked_fee"))} FAR",
                )
            }
            "terminate" -> {
                val res = DealOps.terminate(api, creator, privateKey, intentId, terminateReason.value.trim())
                // Counts the '{' characters in the string form of delete_tasks, one per task
                // object; a missing field gives 0.
                val deleted = (res["delete_tasks"]?.toString()?.count { it == '{' } ?: 0)
                onDone("已终止 · 退款 ${formatGf(res.longOrZero("refunded_fee"))} FAR，删除任务 $deleted 项")
            }
            "access" -> {
                val policy = accessPolicy.value
                val res = DealOps.setAccessPolicy(api, creator, privateKey, intentId, policy)
                // Falls back to the requested policy when the response has no access_status.
                onDone("访问策略已更新：${res.str("access_status") ?: accessPolicy.value}")
            }
            else -> {
                // An unparsable amount throws here, before any chain call is made.
                val gf = parseGf(topUpGf.value) ?: throw IllegalArgumentException("金额格式不正确")
                DealOps.topUpPermanentFund(api, creator, privateKey, intentId, gf)
                onDone("永久基金已充值 ${formatGf(gf)} FAR")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing as an error.
        throw e
    } catch (e: Exception) {
        // A null message falls back to the generic failure text.
        error.value = e.message ?: "操作失败"
    } finally {
        working.value = false
    }
}
