package io.talvitia.wallet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.talvitia.wallet.ui.components.CreamChip

// 权限选择：点选切换，最多选 10 项。
@Composable
internal fun PermissionChips(ops: List<String>, selectedPerms: SnapshotStateList<String>) {
    for (op in ops) {
        // Ops not listed in AgentPermissions show their raw id as the label.
        val label = AgentPermissions.firstOrNull { it.first == op }?.second ?: op
        val sel = op in selectedPerms
        // Deselecting always works, but taps that would exceed 10 selections are ignored.
        val tap: () -> Unit = {
            if (op in selectedPerms) selectedPerms.remove(op)
            else if (selectedPerms.size < 10) selectedPerms.add(op)
        }
        CreamChip(label, sel, tap)
    }
}
