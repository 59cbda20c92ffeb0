/*
 * Converts between integer GF units (1e8 per GF) and decimal text for display and input, and
 * renders unix-second timestamps.
 */
package io.talvitia.wallet.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** GF 单位精度：除数 1e8。 */
const val GF_UNITS: Long = 100_000_000L

/**
 * GF 金额格式化器。
 *
 * 规则：
 * - 小数部分按 1e8 等分，补足 8 位后移除尾部 0
 * - 小数为 0 时省略整个"."后缀
 */
fun formatGf(units: Long): String {
    // Example: -150_000_000 gives whole -1 and frac 50_000_000, so the result is "-1.5". Example:
    // 123_400_000 gives "1.234".
    val whole = units / GF_UNITS
    val frac = abs(units % GF_UNITS)
    if (frac == 0L) return whole.toString()
    val fracStr = frac.toString().padStart(8, '0').trimEnd('0')
    // 整数部分为 0 时负号需单独补上
    val sign = if (units < 0 && whole == 0L) "-" else ""
    return "$sign$whole.$fracStr"
}

/** 余额展示格式化：4 位小数截尾。 */
fun formatAssetUnits(units: Long): String {
    val whole = units / GF_UNITS
    // Keeps only the first 4 decimals. Example: 123_456_789 gives "1.2345". A negative amount
    // under 0.0001, such as -5_000, yields "0".
    val frac = abs(units % GF_UNITS).toString().padStart(8, '0').take(4).trimEnd('0')
    // 整数部分为 0 时负号需单独补上
    val sign = if (units < 0 && whole == 0L) "-" else ""
    return if (frac.isEmpty()) "$whole" else "$sign$whole.$frac"
}

/**
 * 通用 token 金额显示：只做展示层格式化（4 位小数截尾 + 去尾 0），不做精度换算。
 * - 边界：空白 → "0"；负号保留；不加千分位。
 */
fun formatTokenAmount(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return "0"
    val negative = trimmed.startsWith("-")
    var abs = if (negative) trimmed.substring(1) else trimmed
    if (abs.startsWith("+")) abs = abs.substring(1)
    // Text after a second dot is ignored. Example: "1.2.3" gives "1.2", and "-.5" gives "-0.5".
    val parts = abs.split(".")
    val whole = parts[0].ifEmpty { "0" }
    val fracRaw = if (parts.size > 1) parts[1] else ""
    val frac4 = fracRaw.take(4).trimEnd('0')
    val core = if (frac4.isEmpty()) whole else "$whole.$frac4"
    return if (negative) "-$core" else core
}

/**
 * 解析用户输入的十进制数量字符串（8 位小数）→ units（Long）。
 * 仅接受纯数字 + 可选一个小数点 + 小数（`1`、`0.5`、`12.34`），多于 8 位的小数截断。
 *
 * 非法 → null（不抛异常，方便 UI 静默提示）。
 */
fun parseGf(input: String): Long? {
    val s = input.trim()
    // Signs, a leading dot and empty input fail the pattern.
    if (!s.matches(Regex("^\\d+(\\.\\d+)?$"))) return null
    val parts = s.split(".")
    val intStr = parts[0]
    val fracStr = if (parts.size > 1) parts[1] else ""
    // Example: "0.5" pads to "50000000", giving 50_000_000. Example: "1.123456789" is cut to
    // 112_345_678.
    val fracPadded = fracStr.padEnd(8, '0').take(8)
    return try {
        val whole = intStr.ifBlank { "0" }.toLong()
        val frac = if (fracPadded.isBlank()) 0L else fracPadded.toLong()
        // Exact arithmetic returns null on Long overflow instead of wrapping.
        Math.addExact(Math.multiplyExact(whole, GF_UNITS), frac)
    } catch (e: NumberFormatException) {
        null
    } catch (e: ArithmeticException) {
        null
    }
}

fun formatEpochUnix(unixSeconds: Long): String {
    // A new formatter is created on each call, so no SimpleDateFormat instance is shared. It uses
    // the default time zone.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return fmt.format(Date(unixSeconds * 1000))
}
