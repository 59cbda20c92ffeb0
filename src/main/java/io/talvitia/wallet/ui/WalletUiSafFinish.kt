package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

/** Restores busy state after one SAF export callback and advances the export pump. */
internal suspend fun finishSafSave(
  busyState: MutableState<Boolean>,
  copied: Boolean,
  onSaved: (String) -> Unit,
  item: Pair<String, File>,
  pumpHolder: Array<(() -> Unit)?>,
  queue: ConcurrentLinkedQueue<Pair<String, File>>,
  onCancelled: (Int) -> Unit,
) {
  // Busy is cleared on both paths, whether or not the copy succeeded.
  busyState.value = false
  if (copied) {
    onSaved(item.first)
    // On success, the pump continues with the next queued item if one was set.
    pumpHolder[0]?.invoke()
    return
  }
  // Not copied: delete the remaining staged files and report how many were dropped.
  if (queue.isNotEmpty()) {
    var remainingCancelled = 0
    while (true) {
      // poll drains the queue until it is empty, and each dropped file is deleted and counted.
      val pending = queue.poll() ?: break
      pending.second.delete()
      remainingCancelled++
    }
    onCancelled(remainingCancelled)
  }
}
