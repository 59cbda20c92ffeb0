/*
 * A text button whose only effect is setting showImport to true. It never sets it back to false,
 * so the owner of that state must reset it. It has zero vertical padding.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.ui.theme.TalvitiaSpace

@Composable
fun ImportButtonContent(showImport: MutableState<Boolean>) {
    TextButton(
        onClick = { showImport.value = true },
        contentPadding = PaddingValues(horizontal = TalvitiaSpace.inline, vertical = 0.dp),
    ) {
        androidx.compose.material3.Text("从 fara_ 导入")
    }
}
