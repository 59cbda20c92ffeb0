/*
 * Renders the no-active-shares placeholder inside a Column by passing StateBlock the share icon
 * and two fixed strings.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock

/** 无生效分享时的占位。 */
@Composable
fun ColumnScope.DataTabsEmptyShares() {
    StateBlock(R.drawable.ic_share, "暂无生效中的分享", "上传完成后发起分享，对方凭链接即可取件")
}
