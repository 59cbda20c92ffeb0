/*
 * Exports the wallet history as a CSV file. WalletExportAction wraps the export as a no-argument
 * callback. Invoking it builds CSV text from the event list and address, writes it to a cache
 * file, and hands that file to the saver.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import io.talvitia.wallet.data.Exporters
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.serialization.json.JsonObject

class WalletExportAction(
    private val scope: RowScope,
    private val context: Context,
    private val list: List<JsonObject>,
    private val myAddress: String,
    private val saver: SafSaver,
    private val toast: TalvitiaToast
) : () -> Unit {
    override fun invoke() = exportWalletHistory(scope, context, list, myAddress, saver, toast)
}

/** Writes [list] as CSV to the cache and hands it to the system save dialog. */
internal fun exportWalletHistory(scope: RowScope, context: Context, list: List<JsonObject>, myAddress: String, saver: SafSaver, toast: TalvitiaToast) {
                        // Any exception from building, writing or saving is caught here. It is
                        // shown as an error toast, using a fixed fallback text when the message is
                        // null.
                        runCatching {
                            val file = Exporters.writeToCache(
                                context,
                                "talvitia-history-${Exporters.stamp()}.csv",
                                Exporters.eventsCsv(list, myAddress),
                            )
                            // The cache file's own timestamped name is passed along with the file.
                            saver.save(file.name, file)
                        }
                            .onFailure { toast.show(it.message ?: "导出失败", isError = true) }
}
