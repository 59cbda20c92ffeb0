/*
 * Renders the body of a dialog where the user picks one of their own intents and enters a kind and
 * a key. Every choice is written straight into MutableState holders that the caller passes in, so
 * the caller reads the values back from them and this function submits nothing. Each intent
 * arrives as a map read by string keys. Only one intent id string is stored, which is what makes
 * the picker single select.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

// File controls: own intent picker (single select) + kind/key fields
@Composable
internal fun CollectionsTabDialogContent(
  myIntents: SnapshotStateList<Map<String, Any?>>,
  addFileIntentState: MutableState<String>,
  addFileKindState: MutableState<String>,
  addFileKeyState: MutableState<String>,
) {
  Column(
    modifier = Modifier.widthIn(max = 360.dp),
  ) {
    Spacer(Modifier.height(TalvitiaSpace.inline))
    // Own intent picker (rows with radio); height is capped and the list scrolls.
    Column(
      modifier = Modifier
        .heightIn(max = 220.dp)
        .verticalScroll(rememberScrollState()),
    ) {
      myIntents.forEach { ix ->
        val id = ix["intent_id"]?.toString() ?: return@forEach
        // A missing status gives null, which is not "finalized", so that row still shows but
        // cannot be picked.
        val status = ix["status"]?.toString()
        // Only finalized intents can be selected.
        val finalized = status == "finalized"
        // Whether a row looks selected comes from comparing its id with the stored one, so a
        // stored id that matches no row leaves every radio cleared.
        val selected = addFileIntentState.value == id
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = TalvitiaSpace.tight)
            .then(
              if (finalized) Modifier.clickable { addFileIntentState.value = id }
              else Modifier,
            ),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The radio checks finalized again, so neither tapping the row nor tapping the radio can
          // store the id of an intent that is not finalized.
          RadioButton(
            selected = selected,
            onClick = { if (finalized) addFileIntentState.value = id },
          )
          Column(modifier = Modifier.weight(1f)) {
            // Uses the id as the title when file_name is absent.
            Text(
              ix["file_name"]?.toString() ?: id,
              style = TalvitiaType.caption,
            )
            // Shows the raw status, or a dash when it is missing, and at most the first 20
            // characters of the id, so a 36-character id shows its first 20.
            Text(
              "${ix["status"] ?: "—"} · ${id.take(20)}",
              style = TalvitiaType.micro,
              color = TalvitiaColors.inkSub,
            )
          }
        }
      }
    }
    Spacer(Modifier.height(TalvitiaSpace.inline))
    // Kind text is stored exactly as typed, with no checks, so it may be left empty.
    GlassTextField(
      value = addFileKindState.value,
      onValueChange = { addFileKindState.value = it },
      placeholder = "kind（如 file/document）",
    )
    // Key text is stored exactly as typed in the same way, and an empty value is kept as is.
    GlassTextField(
      value = addFileKeyState.value,
      onValueChange = { addFileKeyState.value = it },
      placeholder = "key（集合内路径，可选）",
    )
  }
}
