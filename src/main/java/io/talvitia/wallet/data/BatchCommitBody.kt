package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.GoJson
import kotlin.jvm.internal.Ref

/**
 * Puts the signed /batch-commits fields into the body object through putBatchCommitFields; the
 * Ref.LongRef counters are shared boxes, so updates there reach whoever built this.
 */
class BatchCommitBody(val intentId: String,val user: String,val receipts: ArrayList<*>,val chainId: String,val nonce: Ref.LongRef,val agent: AgentSigner?,val agentNonce: Ref.LongRef,val sig: String,val signerPub: String) : Function1<GoJson.Obj, Any?> {
    override fun invoke(o: GoJson.Obj): Any? {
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
