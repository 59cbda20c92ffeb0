package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaSpace

@Composable
fun DataHomeScreen(onNavigate: (String) -> Unit) {
    // 数据页: 顶部 tab (文件/分享/集合)，下方为所选 tab 的内容
    val dataTabs = listOf("文件", "分享", "集合")
    // rememberSaveable keeps the selected tab across configuration changes, but showShare uses
    // plain remember, so an open share dialog closes when the screen is recreated.
    var tab by rememberSaveable { mutableStateOf(0) }
    var showShare by remember { mutableStateOf(false) }
    val nw = rememberWalletCtx()

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.pagePad(bottom = false)) {
            PageColumn {
                Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.row)) {
                    // With no wallets, only the notice shows. The tab index is still kept, so the
                    // same tab reappears once a wallet exists.
                    if (nw.wallets.isEmpty()) {
                        // 无钱包 → 不显示 tabs
                        SurfaceCard(contentPadding = PaddingValues(0.dp)) { Text("创建或导入钱包后可使用文件网盘。") }
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                            verticalAlignment = Alignment.Top,
                        ) {
                            dataTabs.forEachIndexed { i, t ->
                                CreamChip(t, tab == i, { tab = i })
                            }
                        }
                    }
                }
            }
        }
        // tab 内容: 占满剩余高度并可滚动
        if (nw.wallets.isNotEmpty()) {
            // weight(1f) bounds the scroll viewport to the height left below the chips. The
            // padding comes after verticalScroll, so it sits inside the scrolled content and
            // scrolls with it.
            val tabModifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .pagePad(top = false).padding(top = TalvitiaSpace.row)
            // The values 0 to 2 match the indices of dataTabs. Any other value renders no content.
            when (tab) {
                0 -> FilesTab(nw, tabModifier, { showShare = true }, { onNavigate("data/upload") })
                1 -> SharesTab(nw, tabModifier)
                2 -> CollectionsTab(nw, tabModifier)
            }
        }
    }

    if (showShare) {
        OpenShareLinkDialog(nw) { showShare = false }
    }
}
