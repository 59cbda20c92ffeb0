/*
 * Supplies the content of a column that shows a fixed caption above a multisig address preview.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Returns the composable lambda for a caller to place in a column. The preview text takes the full
 * width.
 */
internal fun multisigPreviewContent(preview: String): @Composable ColumnScope.() -> Unit = {
    Text("\u591a\u7b7e\u5730\u5740\u9884\u89c8", color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
    Text(preview, modifier = Modifier.fillMaxWidth(), color = TalvitiaColors.brandDeep, style = TalvitiaType.mono)
}
