package io.talvitia.wallet.chain

/** Error carrying a status code for callers that need to branch on cause. */
class ChainError(message: String, val status: Int) : Exception(message)
