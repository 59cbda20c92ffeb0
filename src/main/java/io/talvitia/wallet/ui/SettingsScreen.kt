/*
 * Builds the wallet's settings pages in Compose: a menu page that only reports route strings
 * through onNavigate, a network page that edits, saves and probes the node address, and an about
 * page showing the app version and live chain status. The node address is shared through
 * NodeConfig, which is read with a Context. The network page edits a local copy and writes it back
 * only through NodeConfig.setUrl, so other pages see a new address only after it is saved. Chain
 * status is fetched by building a ChainApi on an address and calling getStatus inside a coroutine.
 * The chain id and height are then read from the result with str and longOrZero.
 */
package io.talvitia.wallet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.MenuEntryRow
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.launch

/** 设置首页：各设置入口列表，点击后通过 onNavigate 跳转到对应路由。 */
@Composable
fun SettingsScreen(onNavigate: (String) -> Unit) {
    // The context is needed below to read the stored node address shown at the bottom of the menu.
    val ctx = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                SectionHeader("")
                Column(modifier = Modifier.enterFade(0)) {
                    // Rows never navigate themselves; each one passes a fixed route string to
                    // onNavigate and leaves routing to the caller.
                    MenuEntryRow(R.drawable.ic_globe, "", "", onClick = { onNavigate("settings/network") })
                    SettingsDivider()
                    MenuEntryRow(R.drawable.ic_key, "", "", onClick = { onNavigate("wallet/manage") })
                    SettingsDivider()
                    // 质押入口
                    MenuEntryRow(R.drawable.ic_key, "",
                        "", onClick = { onNavigate("settings/staking") },
                        iconBg = TalvitiaColors.accentSoft, iconTint = TalvitiaColors.accent)
                    // 多签账户入口
                    SettingsDivider()
                    MenuEntryRow(R.drawable.ic_shield, "", "",
                        onClick = { onNavigate("settings/multisig") },
                        iconBg = TalvitiaColors.successSoft, iconTint = TalvitiaColors.success)
                }
                // 安全：应用锁与地址簿
                SectionHeader("")
                Column(modifier = Modifier.enterFade(1)) {
                    MenuEntryRow(R.drawable.ic_shield, "应用锁与地址簿", "PIN/生物识别解锁、常用收款人",
                        onClick = { onNavigate("settings/security") },
                        iconBg = TalvitiaColors.accentSoft, iconTint = TalvitiaColors.accent)
                }
                SectionHeader("")
                Column {
                    MenuEntryRow(R.drawable.ic_tab_data, "", "",
                        onClick = { onNavigate("settings/chain") },
                        iconBg = TalvitiaColors.brandSoft, iconTint = TalvitiaColors.brandDeep)
                    SettingsDivider()
                    MenuEntryRow(R.drawable.ic_info, "", "版本与链信息",
                        onClick = { onNavigate("settings/about") },
                        iconBg = TalvitiaColors.surfaceSunken, iconTint = TalvitiaColors.inkSub)
                    SettingsDivider()
                    // 当前节点地址
                    Column(modifier = Modifier.padding(horizontal = TalvitiaSpace.tight, vertical = TalvitiaSpace.inline)) {
                        // The address is read from NodeConfig on every recomposition rather than
                        // held in remembered state. A save made on the network page therefore
                        // shows here the next time this page composes.
                        Text("" + NodeConfig.url(ctx), style = TalvitiaType.micro, color = TalvitiaColors.inkFaint,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}

/** 设置/网络：节点地址 + 测试/保存。 */
@Composable
fun NetworkSettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field starts from the saved address. remember keeps the user's edits across
    // recompositions, but NodeConfig is not read again after that.
    var url by remember { mutableStateOf(NodeConfig.url(ctx)) }
    // Every edit or chip tap resets this flag, so the confirmation appears only for the value that
    // was actually written.
    var saved by remember { mutableStateOf(false) }  // 是否已保存当前地址
    // 测试节点结果
    var nodeStatus by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }
    // This flag picks the check or close icon and its tint. It only matters while nodeStatus is
    // non-empty.
    var nodeOk by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                SectionHeader("")
                Column {
                    Text("预置网络（点一下填入地址，仍需保存生效）：",
                        style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    // 预置网络：点选即回填地址，需保存后生效。
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                        verticalAlignment = Alignment.Top) {
                        // Each preset is split into a label and an address. A chip shows as
                        // selected when the field matches its address after trailing whitespace is
                        // trimmed, so "node " matches "node" but " node" does not. Tapping a chip
                        // only fills the field and clears saved; nothing is persisted yet.
                        NodeConfig.networks().forEach { (label, u) ->
                            CreamChip(label, selected = url.trimEnd() == u.trimEnd(),
                                onClick = { url = u; saved = false })
                        }
                    }
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    Text("", style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    GlassTextField(url, { url = it; saved = false }, "", enabled = true, keyboardType = KeyboardType.Uri)
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                        verticalAlignment = Alignment.Top) {
                        // Save stores the field text exactly as typed, without trimming. It marks
                        // the value as saved and clears any earlier test result, so a stale probe
                        // does not look like it belongs to the new address.
                        CapsuleButton("", onClick = { NodeConfig.setUrl(ctx, url); saved = true; nodeStatus = "" }, modifier = Modifier.weight(1f))
                        val testLabel = if (testing) "" else ""
                        // The !testing guard and enabled = !testing together keep the user from
                        // starting a second probe while one is running.
                        CapsuleSecondary(testLabel, onClick = {
                            if (!testing) {
                                // The probe uses the trimmed field text, so an unsaved address can
                                // be tested. If the field is blank, for example only spaces, the
                                // probe falls back to the stored address.
                                val target = url.trim().ifEmpty { NodeConfig.url(ctx) }
                                scope.launch {
                                    // Clearing the status here hides the result row while the
                                    // request is in flight.
                                    testing = true; nodeStatus = ""
                                    // The try expression produces the status text on both paths.
                                    // Success reads the chain id under either key spelling, camel
                                    // case first, and sets nodeOk. A failure shows the exception
                                    // message and clears nodeOk.
                                    nodeStatus = try {
                                        val st = ChainApi(target).getStatus()
                                        nodeOk = true
                                        "chain_id：${st.str("chainId") ?: st.str("chain_id") ?: ""}${st.longOrZero("height").let { if (it >= 0) it else "" }}"
                                    } catch (e: Exception) { nodeOk = false; "${e.message ?: ""}" }
                                    // This runs after both the success and the failure branch, so
                                    // the button always re-enables once the probe ends.
                                    testing = false
                                }
                            }
                        }, enabled = !testing, modifier = Modifier.weight(1f))
                    }
                    if (saved) {
                        Text("",
                            style = TalvitiaType.caption, color = TalvitiaColors.brandDeep)
                    }
                    // The result row with its icon appears only after a probe has filled in a
                    // status.
                    if (nodeStatus.isNotEmpty()) {
                        Spacer(Modifier.height(TalvitiaSpace.inline))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TalvitiaIcon(if (nodeOk) R.drawable.ic_check else R.drawable.ic_close, null,
                                tint = if (nodeOk) TalvitiaColors.brandDeep else TalvitiaColors.danger,
                                size = 14.dp)
                            Spacer(Modifier.width(TalvitiaSpace.inline))
                            Text(nodeStatus,
                                style = TalvitiaType.mono)
                        }
                    }
                    // 区块浏览器入口
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("", style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                        Spacer(Modifier.width(TalvitiaSpace.row))
                        Text("https://explorer.chain.example/", modifier = Modifier.weight(1f),
                            color = TalvitiaColors.inkSub, style = TalvitiaType.code, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // runCatching swallows a failure to start the activity, such as no app
                        // being able to handle the view intent. The tap then does nothing instead
                        // of crashing.
                        TextButton(onClick = {
                            runCatching { ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://explorer.chain.example/"))) }
                        }) { Text("") }
                    }
                }
                SectionHeader("")
                Column {
                    Text("私钥经 Android Keystore 派生的 AES-GCM 密钥加密后存储；Keystore 密钥不可导出。",
                        style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                }
            }
        }
    }
}

/** 设置/关于：版本 + 链信息。 */
@Composable
fun AboutScreen() {
    val ctx = LocalContext.current
    var chainInfo by remember { mutableStateOf("") }
    // With the Unit key, the fetch runs once each time this page enters composition, using the
    // address stored at that moment. Any failure from building the client or the request is
    // replaced by the getOrDefault value, so the page never shows an error.
    LaunchedEffect(Unit) {
        chainInfo = runCatching {
            val st = ChainApi(NodeConfig.url(ctx)).getStatus()
            "chain_id ${st.str("chainId") ?: st.str("chain_id") ?: ""}${st.longOrZero("height")}"
        }.getOrDefault("")
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
                Column {
                    Text("", fontWeight = FontWeight.Bold,
                        style = TalvitiaType.headline)
                    Text(versionLabel(ctx),
                        style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                    Spacer(Modifier.height(TalvitiaSpace.inline))
                    // This text is updated when the effect above finishes, which triggers a
                    // recomposition.
                    Text("${chainInfo}", style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                    Text("", style = TalvitiaType.micro, color = TalvitiaColors.inkSub)
                }
                SettingsDivider()
                Column {
                    Text("", style = TalvitiaType.caption, color = TalvitiaColors.inkSub)
                }
            }
        }
    }
}

/** 设置页行间分隔线：水平缩进 tight。 */
@Composable
private fun SettingsDivider() {
    // One shared divider keeps the horizontal inset the same for every row separator on these
    // pages.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = TalvitiaSpace.tight),
        color = TalvitiaColors.divider,
    )
}

private fun versionLabel(ctx: Context): String {
    // The app asks for its own package. If the lookup throws, getOrNull yields null and the
    // function returns early without building a label.
    val pi = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull() ?: return ""
    // On API 28 and later the long version code is narrowed to Int; for example, 42L becomes 42.
    // Older devices use the deprecated int field, and the suppression only silences that warning.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    // versionName can be null. A Kotlin string template then prints the word null instead of
    // throwing.
    return "${pi.versionName}（build $code"
}
