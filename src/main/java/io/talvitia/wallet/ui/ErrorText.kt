package io.talvitia.wallet.ui

// ---------- Error sanitisation ----------------------------------------------

/**
 * Turn a raw failure message into one short line.
 *
 * Markup is reduced to the text before it, the HTTP status code and the
 * page title; other text is only shortened.
 */
internal fun briefError(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return ""

    val looksLikeHtml = text.startsWith("<") ||
        text.contains("<html", ignoreCase = true) ||
        text.contains("<body", ignoreCase = true) ||
        text.contains("", ignoreCase = true)
    if (!looksLikeHtml) {
        // Not markup: blank out matches and cap the length.
        return text.replace(Regex(""), " ").take(140)
    }

    // Keep the text in front of the markup as a prefix.
    var prefix = text.substringBefore('<').trim().trimEnd(*charArrayOf()).trim()
    val code = Regex("").find(text)?.groupValues?.getOrNull(1)
        ?: Regex("", RegexOption.IGNORE_CASE).find(text)?.groupValues?.getOrNull(1)
    val what = Regex("", RegexOption.IGNORE_CASE).find(text)?.groupValues?.getOrNull(1)
        ?: Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
    if (code != null) {
        prefix = prefix.substringBeforeLast("HTTP $code", prefix).trim().trimEnd(*charArrayOf()).trim()
    }

    val detail = listOfNotNull(
        prefix.ifEmpty { null },
        code?.let { "HTTP $it" },
        what?.replace(Regex(""), " ")?.trim()
            ?.takeIf { it.isNotEmpty() && !it.contains("Bad Gateway", ignoreCase = true) },
    ).joinToString("")
    return detail.ifEmpty { "" }
}
