/*
 * Runs whole uploads and downloads through ChainApi against a StubNode started per test with a
 * funded owner. One test stores a public file through StoragePipeline and a private one through
 * PrivateStorage. downloadAnyToFile must then bring both back under their names. The other test
 * shares a private file by passcode and by address and opens each share to a data key. After every
 * test the node is closed and the download directory deleted.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.data.StoragePipeline.SEGMENT_SIZE
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.stubs.node.StubNode
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Uploads through the pipeline to the stand-in node and its miner, and reads the files back. */
class StorageRoundTripTest {
    /**
     * JUnit builds a new instance for each test, so each test gets fresh random keys and its own
     * node.
     */
    private val owner = Crypto.walletFromPrivateKey(Crypto.bytesToHex(Crypto.randomPrivateKey()))
    private val friend = Crypto.walletFromPrivateKey(Crypto.bytesToHex(Crypto.randomPrivateKey()))
    private val node = StubNode(Genesis(balances = mapOf(owner.address to 1_000_000_000_000))).start()
    private val api = ChainApi(node.baseUrl)
    private val dir = Files.createTempDirectory("talvitia-dl").toFile()
    /**
     * Progress reports are dropped, since the tests check only the results.
     */
    private val quiet = object : StoragePipeline.Progress { override fun report(stage: String, detail: String) {} }

    @After fun stop() {
        node.close()
        dir.deleteRecursively()
    }

    @Test fun publicAndPrivateFilesDownloadByteForByte() = runBlocking {
        // Sizes just above SEGMENT_SIZE force a second, short segment, and the two files differ in
        // length.
        val plain = Random(1).nextBytes(SEGMENT_SIZE + 3000)
        val secret = Random(2).nextBytes(SEGMENT_SIZE + 5000)
        val public = StoragePipeline.upload(api, owner.address, owner.privateKey, bytesSource(plain, "a.bin"), 4, 2, 86400, quiet)
        val private = PrivateStorage.uploadPrivateFile(api, owner.address, owner.privateKey, bytesSource(secret, "b.bin"), 4, 2, 86400, quiet)
        // One call downloads both kinds, so the downloader must tell public from private by the
        // intent alone.
        for ((intentId, bytes) in listOf(public.intentId to plain, private.intentId to secret)) {
            val (name, file) = StoragePipeline.downloadAnyToFile(api, intentId, owner.address, owner.privateKey, dir, quiet)
            // Identity comparison picks the expected name, because plain is the very array given
            // to the public upload.
            assertEquals(if (bytes === plain) "a.bin" else "b.bin", name)
            assertArrayEquals(bytes, file.readBytes())
        }
    }

    @Test fun shareLinksParseBackToTheirSharesAndOpenTheFile() = runBlocking {
        val secret = Random(3).nextBytes(70_000)
        val intentId = PrivateStorage.uploadPrivateFile(api, owner.address, owner.privateKey, bytesSource(secret), 2, 2, 86400, quiet).intentId
        val byCode = PrivateStorage.createPasscodeShare(api, owner.address, owner.privateKey, intentId, "https://talvitia.example/", null, true)
        // The address goes in lowercased, yet the parsed link below must match friend.address
        // exactly.
        val toFriend = PrivateStorage.shareWithAddress(api, owner.address, owner.privateKey, intentId, friend.address.lowercase(), "", null)
        // A passcode share parses back with an empty address.
        assertEquals(PrivateStorage.ShareLink(byCode.shareId, byCode.accessCode, ""), PrivateStorage.parseShareLink(byCode.url))
        assertEquals(PrivateStorage.ShareLink(toFriend.shareId, toFriend.accessCode, friend.address), PrivateStorage.parseShareLink(toFriend.url))
        // Each open must yield the intent id and data key that the download needs. The address
        // share is opened with the friend's private key.
        for ((id, key) in listOf(PrivateStorage.openPasscodeShare(api, byCode.shareId, byCode.accessCode),
                PrivateStorage.openAddressShare(api, toFriend.shareId, friend.privateKey, toFriend.accessCode))) {
            assertArrayEquals(secret, PrivateStorage.downloadPrivateFileWithKeyToFile(api, id, key, dir, null).second.readBytes())
        }
    }
}
