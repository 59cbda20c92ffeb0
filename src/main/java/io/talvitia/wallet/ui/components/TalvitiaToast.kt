package io.talvitia.wallet.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global toast state. Any call site can `toast.show(msg)`; the generation
 * counter ensures a new message is never cleared early by a clear request
 * made for a previous one.
 */
class TalvitiaToast {
    var text by mutableStateOf("")
        private set
    var isError by mutableStateOf(false)
        private set
    // State, so that the same message shown again recomposes the host and restarts its timer.
    private var generation by mutableStateOf(0)

    fun show(msg: String, isError: Boolean = false) {
        // Empty messages are ignored and leave the generation unchanged, so a pending clear still
        // applies.
        if (msg.isEmpty()) return
        text = msg
        this.isError = isError
        // Bumping here makes any snapshot taken before this message stale, so an older clearIf
        // does nothing.
        generation++
    }

    fun error(msg: String) = show(msg, true)

    fun success(msg: String) = show(msg)

    internal val currentGeneration: Int get() = generation

    internal fun clearIf(generatedSnapshot: Int) {
        if (generatedSnapshot == generation) text = ""
    }
}
