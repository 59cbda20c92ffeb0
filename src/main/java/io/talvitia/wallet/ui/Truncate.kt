package io.talvitia.wallet.ui

/** Middle-truncate a chain address (`head + … + tail`). */
fun shortAddress(addr: String, head: Int = 6, tail: Int = 4): String =
    if (addr.length <= head + tail + 1) addr else "${addr.take(head)}…${addr.takeLast(tail)}"

/** Clamp text to [max] characters, appending an ellipsis when cut. */
fun ellipsize(text: String, max: Int = 14): String =
    if (text.length > max) text.take(max) + "…" else text
