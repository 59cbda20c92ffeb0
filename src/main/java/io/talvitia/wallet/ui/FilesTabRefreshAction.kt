/*
 * Trailing action labelled 刷新 that calls refresh on every tap.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.TrailingAction

@Composable
fun FilesTabRefreshAction(refresh: () -> Unit) {
    TrailingAction("刷新", { refresh() })
}
