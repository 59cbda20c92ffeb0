/*
 * Labels the refresh control with a loading text while loading is true and a refresh text
 * otherwise. It recomposes whenever that flag flips.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.theme.TalvitiaType

class WalletHistoryRefreshLabel(private val loading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (loading.value) "加载中…" else "刷新", style = TalvitiaType.caption)
    }
}
