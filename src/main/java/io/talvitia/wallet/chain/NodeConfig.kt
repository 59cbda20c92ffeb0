package io.talvitia.wallet.chain

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Node URL configuration.
 *
 * Users switch endpoints via [setUrl]. Every active URL is emitted on
 * [urlState] so observers can react to changes.
 *
 * The explorer API base is derived from the node URL: swap `/rpc` → `/api`
 * (see [explorerApiUrl]).
 */
object NodeConfig {
    const val TESTNET_URL = "https://trpc.chain.example/rpc"     // primary node
    const val TESTNET_IP_URL = "http://203.0.113.10/rpc"        // fallback node
    const val TESTNET_WRITE_URL = "http://203.0.113.20:8080"
    const val LOCAL_URL = "http://10.0.2.2:8090"             // Android emulator → host:8090

    // Block-explorer web UI.
    const val EXPLORER_URL = "https://texplorer.chain.example/"
    // Explorer API (JSON REST).
    const val EXPLORER_API_URL = "https://tapi.chain.example/api"

    /** Derive the explorer API base from a node URL ("…/rpc" → "…/api"). */
    fun explorerApiUrl(nodeUrl: String = _urlState.value): String {
        val base = nodeUrl.trimEnd(*charArrayOf())
        return if (base.endsWith("/rpc")) base.removeSuffix("/rpc") + "/api" else EXPLORER_API_URL
    }
    val DEFAULT_URL = TESTNET_URL

    /** All networks the wallet can talk to, in picker display order. */
    fun networks(): List<Pair<String, String>> = listOf(
        "" to TESTNET_URL,
        "" to TESTNET_IP_URL,
        "" to LOCAL_URL,
    )

    private const val PREFS = "talvitia_node"
    private const val KEY_URL = "url"

    private val _urlState = MutableStateFlow(DEFAULT_URL)
    val urlState: StateFlow<String> = _urlState.asStateFlow()

    /**
     * Former endpoints; a persisted value matching one of these is
     * replaced with [DEFAULT_URL].
     */
    private val LEGACY_DEAD_URLS: Set<String> = setOf(
        "http://203.0.113.10",
        TESTNET_WRITE_URL,
        "https://explorer.legacy.example/rpc",
    )

    fun url(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val persisted = prefs.getString(KEY_URL, null)
        val resolved = when {
            persisted.isNullOrBlank() -> DEFAULT_URL
            // Persisted endpoint is a legacy value — overwrite it with the default.
            LEGACY_DEAD_URLS.contains(persisted) -> {
                prefs.edit().putString(KEY_URL, DEFAULT_URL).apply()
                DEFAULT_URL
            }
            else -> persisted
        }
        if (_urlState.value != resolved) _urlState.value = resolved
        return resolved
    }

    /** Forgets the chosen node: the kept URL is removed and the default one is used again. */
    fun resetSelected(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_URL).apply()
        _urlState.value = DEFAULT_URL
    }

    fun setUrl(context: Context, url: String) {
        val trimmed = url.trimEnd(*charArrayOf())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, trimmed)
            .apply()
        _urlState.value = trimmed
    }
}
