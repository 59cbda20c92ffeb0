package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.GoJson

/**
 * Binds the share fields up front, so calling it with dk forwards all seven values to
 * applyPasscodeEnvelope.
 */
internal class PrivateStorageObjLambda(
    private val intentId: String,
    private val owner: String,
    private val mode: String,
    private val accountNonce: Long,
    private val signature: String,
    private val privateKey: String
) : Function1<GoJson.Obj, Unit> {
    override fun invoke(dk: GoJson.Obj) {
        PrivateStorage.applyPasscodeEnvelope(
            intentId,
            owner,
            mode,
            accountNonce,
            signature,
            privateKey,
            dk
        )
    }
}
