/*
 * Builds the multisig page body from state the caller owns. With a non-empty address it shows an
 * error card, a counted header with a reload control, an empty-state card or one clickable card
 * per entry, and a create button. With an empty address it shows only an account prompt. Clicks
 * only set detailFor or showCreate, so the caller reacts to those states.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaSpace

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Page body: the multisig wallets the address takes part in, plus the create button.
@Composable
internal fun ColumnScope.MultisigScreenColumnContent(
    address: String,
    error: MutableState<String>,
    reload: MutableState<Int>,
    wallets: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    detailFor: MutableState<JsonObject?>,
    showCreate: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
    if (address.isNotEmpty()) {
      // The warning card appears only for a non-empty message.
      if (error.value.length > 0) {
        SurfaceCard(warning = true) {
          ChainStatusErrorBlock(error, reload)
        }
      }
      // The count covers every entry, including entries skipped below.
      SectionHeader(
          "我参与的多签（${wallets.value.size}）",
          trailing = { ReloadLabel(loading, reload).Content() },
      )
      if (wallets.value.isEmpty()) {
        SurfaceCard(contentPadding = PaddingValues(0.dp)) {
          MultisigEmptyWallets()
        }
      }
      for (w in wallets.value) {
        // An entry without a "wallet" object gets no card.
        val wallet = w.get("wallet") as? JsonObject
        if (wallet == null) continue
        // If "signers" is missing or not an array, the count is 0.
        val signerCount = (wallet.get("signers") as? JsonArray)?.size ?: 0
        // A click stores the whole entry w, not the inner wallet.
        SurfaceCard(
            modifier = Modifier.clickable { detailFor.value = w },
        ) {
          MultisigScreenWalletContent(wallet, signerCount, w)
        }
      }
      CapsuleButton("创建多签钱包", { showCreate.value = true }, Modifier.fillMaxWidth())
    } else {
      SurfaceCard {
        MultisigSelectAccountPrompt()
      }
    }
  }
}
