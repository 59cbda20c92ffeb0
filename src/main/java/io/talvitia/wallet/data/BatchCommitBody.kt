/*
 * Captures the batch-commit values when it is constructed and, as a Function1 over GoJson.Obj, can
 * be passed wherever a body-filling function is expected.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.GoJson

/**
 * Puts the signed /batch-commits fields into the body object through putBatchCommitFields.
 */
class BatchCommitBody(val intentId: String,val user: String,val receipts: ArrayList<*>,val chainId: String,val nonce: Long,val agent: AgentSigner?,val agentNonce: Long,val sig: String,val signerPub: String) : Function1<GoJson.Obj, Any?> {
    override fun invoke(o: GoJson.Obj): Any? {
        // Each call forwards the same bound values with the given object last, and returns
        // whatever putBatchCommitFields returns.
        return StoragePipeline.putBatchCommitFields(
            intentId,
            user,
            receipts,
            chainId,
            nonce,
            agent,
            agentNonce,
            sig,
            signerPub,
            o
        )
    }
}
