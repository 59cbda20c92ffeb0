/*
 * Drives upload, download, share opening and collection download for a Compose UI, and exposes
 * progress and results as observable state. Each public action goes through run, which launches
 * one coroutine in viewModelScope, keeps it in job for cancel(), and clears busy and progress when
 * it ends. Each action first loads the wallet private key on Dispatchers.IO and fails with an
 * error message if none is returned. Results land in readyFile or readyFiles, which the UI clears
 * with consumeReady or consumeReadyFiles after saving.
 */
package io.talvitia.wallet.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.data.AgentSigner
import io.talvitia.wallet.data.Collections
import io.talvitia.wallet.data.FileSource
import io.talvitia.wallet.data.PrivateStorage
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 上传 / 下载 / 分享取件的状态与编排。密钥取用通过 WalletStore，
 * 读取私钥跑在 Dispatchers.IO。
 */
class TransferViewModel(app: Application) : AndroidViewModel(app) {

    /** 当前传输的 Job，供 cancel() 取消。 */
    private var job: Job? = null

    /**
     * True while a run task is active, and run ignores new requests while it is set, so only one
     * transfer runs at a time.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * Holds text from progressCb or the collection callback, and is reset to empty at the start
     * and end of each task.
     */
    var progress by mutableStateOf("")
        private set
    /**
     * Holds the result, error or cancellation text for the UI, and is cleared when a new task
     * starts.
     */
    var message by mutableStateOf("")
        private set

    /** 重建完成的文件（名 + 文件），供 UI 另存。 */
    var readyFile by mutableStateOf<Pair<String, File>?>(null)
        private set
    /** 集合逐个下载的结果（名 + 文件）。 */
    var readyFiles by mutableStateOf<List<Pair<String, File>>?>(null)
        private set

    /**
     * notify and clearMessage let the UI write or clear the same message field that tasks use.
     */
    fun notify(text: String) { message = text }
    fun clearMessage() { message = "" }
    fun consumeReady() { readyFile = null }
    fun consumeReadyFiles() { readyFiles = null }

    /** 取消当前传输。 */
    fun cancel() {
        // Cancelling makes the running block throw CancellationException, which run turns into the
        // cancelled message.
        job?.cancel()
    }

    /**
     * Shared by every pipeline call, and each stage report replaces progress with a label built
     * from stage and detail.
     */
    private val progressCb = object : StoragePipeline.Progress {
        override fun report(stage: String, detail: String) {
            progress = progressLabel(stage, detail)
        }
    }

    /** 运行一个任务（互斥）；取消时提示并重新抛出，失败时显示错误信息，结束后解除 busy。 */
    private fun run(block: suspend () -> Unit) {
        // A call made while busy is dropped without any message.
        if (busy) return
        job = viewModelScope.launch {
            busy = true
            message = ""
            progress = ""
            try {
                block()
            } catch (c: CancellationException) {
                message = "任务已取消"
                throw c
            } catch (e: Exception) {
                // Any other failure, including the missing-key IllegalStateException, becomes the
                // message, with a generic text when the exception has none.
                message = e.message ?: "操作失败"
            } finally {
                busy = false
                progress = ""
            }
        }
    }

    /** 上传文件。私有模式走 [PrivateStorage]；否则有 Agent 密钥时用其签名，并回写 nonce。 */
    fun upload(
        api: ChainApi,
        store: WalletStore,
        agentStore: AgentKeyStore,
        wallet: StoredWallet,
        source: FileSource,
        privateMode: Boolean,
        dataShards: Int,
        parityShards: Int,
        durationSeconds: Long,
        agentKeyId: String? = null,
        onDone: () -> Unit = {},
    ) = run {
        val priv = withContext(Dispatchers.IO) { store.privateKey(wallet.address) }
            ?: throw IllegalStateException("私钥不可用")
        // Private mode ignores agentKeyId and uses only the wallet key.
        if (privateMode) {
            val r = PrivateStorage.uploadPrivateFile(
                api, wallet.address, priv, source, dataShards, parityShards,
                durationSeconds, progressCb,
            )
            // The deal part is added only when dealId is non-empty, so an empty dealId leaves just
            // the intent text.
            message = "私有上传完成 · intent ${r.intentId}" + (if (r.dealId.isNotEmpty()) " · deal ${r.dealId}" else "")
            onDone()
        } else {
            // 有 Agent 密钥时构造签名器。
            val entry = agentKeyId?.let { agentStore.get(it) }
            // The agent key is read only when agentKeyId names a stored entry, and a missing entry
            // or missing private key leaves agentSigner null.
            val agentPriv = entry?.let { e ->
                withContext(Dispatchers.IO) { agentStore.privateKey(e.keyId) }
            }
            val agentSigner = if (entry != null && agentPriv != null)
                AgentSigner(entry.keyId, entry.master, entry.address, agentPriv) else null
            // The entry's stored nonce is passed in, or 0 when there is no entry, and
            // out.agentNonce is then written back so the next upload continues from it.
            val out = StoragePipeline.upload(
                api, wallet.address, priv, source, dataShards, parityShards,
                durationSeconds, progressCb, agentSigner, entry?.nonce ?: 0L,
            )
            // 回写 Agent 的 nonce。
            if (agentSigner != null) agentStore.updateNonce(agentSigner.keyId, out.agentNonce)
            val via = if (agentSigner != null) " · agent ${agentSigner.keyId}" else ""
            message = "上传完成 · intent ${out.intentId}" + (if (out.dealId.isNotEmpty()) " · deal ${out.dealId}" else "") + via
            onDone()
        }
    }

    /** 下载并重建文件，结果放入 [readyFile] 供 UI 另存。 */
    fun download(api: ChainApi, store: WalletStore, wallet: StoredWallet, intentId: String, dir: File) = run {
        val priv = withContext(Dispatchers.IO) { store.privateKey(wallet.address) } ?: throw IllegalStateException("私钥不可用")
        // Rebuilds the file into dir and returns a display name plus the file, and setting
        // readyFile then opens the save sheet.
        val (name, file) = StoragePipeline.downloadAnyToFile(api, intentId, wallet.address, priv, dir, progressCb)
        readyFile = name to file
        message = "重建完成（${formatBytes(file.length())}），请在弹层选择保存位置"
    }

    /** 打开分享链接并解密：有收件地址走地址分享，否则走访问码分享。
     *  [code] 为手动输入的访问码；为空则用链接自带码。 */
    fun openShare(
        api: ChainApi,
        store: WalletStore,
        wallet: StoredWallet,
        link: String,
        code: String,
        dir: File,
    ) = run {
        val sl = PrivateStorage.parseShareLink(link.trim())
        // A typed code wins over the link's code, so "  " trims to empty and the link's accessCode
        // is used.
        val effectiveCode = code.trim().ifEmpty { sl.accessCode }
        val priv = withContext(Dispatchers.IO) { store.privateKey(wallet.address) } ?: throw IllegalStateException("私钥不可用")
        // A recipient in the link selects the address share, opened with the wallet key. Otherwise
        // a non-empty code opens the passcode share, and with neither the task fails asking for a
        // code.
        val (key, keyPart) = when {
            sl.recipient.isNotEmpty() -> PrivateStorage.openAddressShare(api, sl.shareId, priv, effectiveCode)
            effectiveCode.isNotEmpty() -> PrivateStorage.openPasscodeShare(api, sl.shareId, effectiveCode)
            else -> throw IllegalArgumentException("请填写访问码")
        }
        // Both share kinds yield key and keyPart, which decrypt the file into dir.
        val (name, file) = PrivateStorage.downloadPrivateFileWithKeyToFile(api, key, keyPart, dir, progressCb)
        readyFile = name to file
        message = "已解密 ${formatBytes(file.length())}，选择保存位置"
    }

    /** 下载整个集合，成功的文件放入 [readyFiles] 由 UI 逐个另存。 */
    fun downloadCollection(
        api: ChainApi,
        store: WalletStore,
        wallet: StoredWallet,
        collectionId: String,
        dir: File,
    ) = run {
        val priv = withContext(Dispatchers.IO) { store.privateKey(wallet.address) } ?: throw IllegalStateException("私钥不可用")
        // The callback index starts at zero, so i = 0 with total = 3 shows "下载 1/3".
        val files = Collections.downloadAll(
            api, collectionId, wallet.address, priv, dir,
            { i, total, phase -> progress = "下载 ${i + 1}/$total · $phase" },
        )
        // Entries with a null file count as failed, so 3 results with one null give ok.size 2 and
        // failed 1.
        val ok = files.mapNotNull { (f, file) -> file?.let { f.fileName to it } }
        val failed = files.size - ok.size
        readyFiles = ok
        // The empty check comes first, so a collection where every file failed reports no
        // downloadable files rather than a failure count.
        message = when {
            ok.isEmpty() -> "集合内没有可下载文件"
            failed > 0 -> "已下载 ${ok.size}/${files.size} 个（$failed 个失败），逐个弹层选择保存位置"
            else -> "已下载 ${ok.size} 个，逐个弹层选择保存位置"
        }
    }
}
