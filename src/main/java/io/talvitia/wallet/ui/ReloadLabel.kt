/*
 * Shows a tappable caption whose text follows a caller-owned loading flag; tapping increments a
 * caller-owned reload counter, so whatever observes that counter can start a new load.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

internal class ReloadLabel(
    private val loading: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) {
    @Composable
    fun Content() {
        // Reading loading.value here recomposes the label whenever the flag flips.
        val label =
            if (
                loading.value
            ) {
                "加载中…"
            } else {
                "刷新"
            }
        val modifier =
            Modifier.padding(
                horizontal = TalvitiaSpace.inline,
                vertical = TalvitiaSpace.tight,
            )
        // The lambda is created once, yet it reads the counter at each call, so taps move it from
        // 0 to 1 to 2.
        val onReload: () -> Unit = remember { { reload.value = reload.value + 1 } }
        Text(
            text = label,
            modifier = modifier.clickableText(onReload),
            color = TalvitiaColors.brandDeep,
            style = TalvitiaType.captionStrong,
        )
    }
}
