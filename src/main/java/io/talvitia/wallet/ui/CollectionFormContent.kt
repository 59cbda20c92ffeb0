/*
 * Renders the create-collection form inside a column: a hint line, name and description fields,
 * and a create button. All state lives in MutableState objects owned by the caller and is read and
 * written through local property delegates, so edits, the busy flag and the message are shared
 * with the caller. The button launches a coroutine on the given scope. That coroutine gets the
 * selected wallet's private key, creates the collection, shows the returned id, clears the inputs
 * and calls refreshCollections. Any Exception becomes the message text.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import io.talvitia.wallet.data.Collections
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 创建集合表单。 */
internal class CollectionFormContent(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val refreshCollections: () -> Unit,
    private val anyBusy: Boolean,
    private val colNameDelegate: MutableState<String>,
    private val colDescDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Assigning to these delegated locals writes through to the caller's MutableState, so the
        // change persists across recompositions and is seen by whatever else reads that state.
        var colName by colNameDelegate
        var colDesc by colDescDelegate
        var busy by busyDelegate
        var message by messageDelegate
        Text("把多条已完成的上传聚成一个目录，可整包批量下载（公开/私有逐条自动路由）。", style = TalvitiaType.micro, color = TalvitiaColors.inkSub)
        Spacer(Modifier.height(TalvitiaSpace.inline))
        GlassTextField(value = colName, onValueChange = { colName = it }, placeholder = "集合名称")
        GlassTextField(value = colDesc, onValueChange = { colDesc = it }, placeholder = "描述（可选）")
        Spacer(Modifier.height(TalvitiaSpace.inline))
        // Enabled only when anyBusy, as passed in at construction, is false and the trimmed name
        // is non-empty; a name of "   " trims to "" and keeps the button disabled.
        CapsuleButton(
            text = "创建集合",
            onClick = {
                val w = ctx.selected.value ?: return@CapsuleButton
                scope.launch {
                    // The outer finally resets busy even when a Throwable that is not an Exception
                    // escapes the inner catch.
                    try {
                        busy = true
                        // Clearing the message first keeps an earlier result or error from showing
                        // while the new request runs.
                        message = ""
                        try {
                            // A missing key throws IllegalStateException via error(), which the
                            // catch below turns into the message.
                            val privateKey = ctx.store.privateKey(w.address) ?: error("私钥不可用")
                            val id = Collections.createCollection(
                                ctx.api,
                                w.address,
                                privateKey,
                                colName.trim(),
                                colDesc.trim(),
                            )
                            // The inputs are cleared only on success; after a failure the typed
                            // name and description stay for another try.
                            message = "集合已创建 · $id"
                            colName = ""
                            colDesc = ""
                            refreshCollections()
                        } catch (e: Exception) {
                            message = e.message ?: "创建失败"
                        }
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !anyBusy && colName.trim().isNotEmpty(),
        )
    }
}
