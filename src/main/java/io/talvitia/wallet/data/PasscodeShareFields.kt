package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.GoJson

/**
 * Binds the share fields up front, so calling it with an object forwards all seven values to
 * applyPasscodeEnvelope.
 */
internal class PasscodeShareFields(
    private val intentId: String,
    private val owner: String,
    private val mode: String,
    private val accountNonce: Long,
    private val signature: String,
    private val privateKey: String
) : Function1<GoJson.Obj, Unit> {
    override fun invoke(o: GoJson.Obj) {
        PrivateStorage.applyPasscodeEnvelope(
            intentId,
            owner,
            mode,
            accountNonce,
            signature,
            privateKey,
            o
        )
    }
}
