/*
 * Shows a caption-style text action that reads 加载中… while loading is true and 刷新 otherwise. Each
 * tap increments the shared reload counter.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

// 「加载中… / 刷新」文案按钮，点击触发重新加载
@Composable
private fun RefreshButtonText(loading: MutableState<Boolean>, reload: MutableState<Int>) {
    // Taps are not blocked while loading. Because clickable comes before padding in the chain, the
    // padded space is tappable too.
    Text(
        if (loading.value) "加载中…" else "刷新",
        style = TalvitiaType.captionStrong,
        color = TalvitiaColors.brandDeep,
        modifier = Modifier
            .clickable { reload.value++ }
            .padding(horizontal = TalvitiaSpace.inline, vertical = TalvitiaSpace.tight),
    )
}
