package io.talvitia.wallet.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Button content of CapsuleButton: an optional icon followed by an inline
 * gap, then the label on a single ellipsized line.
 */
internal fun capsuleButtonContent(
    icon: (@Composable () -> Unit)?,
    text: String,
): @Composable RowScope.() -> Unit = {
    if (icon != null) {
        icon()
        // The gap sits inside the null check, so a label without an icon starts flush with no
        // leading space.
        Spacer(Modifier.width(TalvitiaSpace.inline))
    }
    Text(
        text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TalvitiaType.bodyStrong,
    )
}
