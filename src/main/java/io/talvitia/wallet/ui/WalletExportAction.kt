package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.serialization.json.JsonObject

/**
 * Every call exports the list captured at construction, so a reloaded history needs a new
 * instance.
 */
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
