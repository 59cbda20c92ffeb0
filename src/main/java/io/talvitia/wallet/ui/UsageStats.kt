/*
 * Immutable usage totals; as a data class it compares by value and supports copy.
 */
package io.talvitia.wallet.ui

data class UsageStats(
    val count: Int,
    val bytes: Long,
    val locked: Long,
    val due30: Int,
    val due90: Int,
    val longTerm: Int,
    val expired: Int,
)
