package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 权限标签：小字。 */
@Composable
internal fun PermissionTagText(tag: String, label: String?) {
    // A null label shows the tag alone; otherwise the text is "tag · label".
    Text(
        text = tag + (if (label != null) " · $label" else ""),
        modifier = Modifier.padding(horizontal = TalvitiaSpace.inline, vertical = TalvitiaSpace.tight),
        style = TalvitiaType.micro,
    )
}
