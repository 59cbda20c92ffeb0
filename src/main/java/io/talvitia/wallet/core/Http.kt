package io.talvitia.wallet.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The one OkHttp client that the node, explorer and miner calls share (one connection pool). */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}

/**
 * Runs [block] up to [times] times while it fails with an I/O error, rethrowing the last failure.
 * Other exceptions (a node's HTTP error, a parse error) are not retried.
 */
inline fun <T> retryIo(times: Int, block: () -> T): T {
    var last: IOException? = null
    repeat(times.coerceAtLeast(1)) {
        try {
            return block()
        } catch (e: IOException) {
            last = e
        }
    }
    throw last!!
}
