package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.GoJson
import kotlin.jvm.internal.Ref

/**
 * Adapter that forwards each response object to processResponse; the Ref.LongRef counters are
 * shared boxes, so updates there reach whoever built this.
 */
class StoragePipelineLambda8(val first: String,val second: String,val items: ArrayList<*>,val third: String,val firstCounter: Ref.LongRef,val signer: AgentSigner?,val secondCounter: Ref.LongRef,val fourth: String,val fifth: String) : Function1<GoJson.Obj, Any?> {
    override fun invoke(p1: GoJson.Obj): Any? {
        return StoragePipeline.processResponse(
            first,
            second,
            items,
            third,
            firstCounter,
            signer,
            secondCounter,
            fourth,
            fifth,
            p1
        )
    }
}
