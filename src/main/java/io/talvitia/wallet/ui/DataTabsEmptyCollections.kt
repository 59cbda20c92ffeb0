/*
 * Renders the empty-collections placeholder inside a Column by passing StateBlock the file icon
 * and two fixed strings.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock

/** 集合为空时的占位。 */
@Composable
fun ColumnScope.DataTabsEmptyCollections() {
    StateBlock(R.drawable.ic_file, "还没有集合", "创建集合后可把多条上传挂进来，整包批量下载")
}
