/*
 * Renders the empty upload-records placeholder. Because it is a ColumnScope extension, it can only
 * be called inside a Column.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock

/** 上传记录为空时的占位。 */
@Composable
fun ColumnScope.DataScreenEmptyRecords() {
    StateBlock(R.drawable.ic_file, "该账户暂无上传记录", "选好文件点上传，记录会出现在这里")
}
