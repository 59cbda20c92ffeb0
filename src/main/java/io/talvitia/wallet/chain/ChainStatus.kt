package io.talvitia.wallet.chain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Chain status helper with a TTL cache. */
object ChainStatus {
    // Cached chain id label (without the "talvitia-" prefix) with a 60 s TTL.
    private const val TTL_MS = 60_000L

    @Volatile private var lastFetch = 0L
    private val _label = MutableStateFlow("")
    val label: StateFlow<String> = _label.asStateFlow()
    private val mutex = Mutex()

    /** Refresh the status from the chain, respecting the TTL unless [force]. */
    suspend fun refresh(api: ChainApi, force: Boolean = false) {
        // Held across the fetch so concurrent callers within the TTL return instead of fetching
        // again.
        mutex.withLock {
            val now = System.currentTimeMillis()
            if (!force && now - lastFetch < TTL_MS) return
            // Stamped before fetching, so a failed fetch also waits out the TTL, with the label
            // reset to empty.
            lastFetch = now
            _label.value = runCatching {
                val s = api.getStatus()
                (s.str("chainId") ?: s.str("chain_id").orEmpty()).removePrefix("talvitia-")
            }.getOrDefault("")
        }
    }

    fun invalidate() { lastFetch = 0L }
}
