package io.talvitia.wallet

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.data.ApiCache
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.talvitia.wallet.stubs.AndroidKeyStoreStub
import io.talvitia.wallet.stubs.host.AppHost
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.stubs.node.StubNode
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The app started as its host starts it (MainActivity, a fresh stand-in node), driven through its UI. */
abstract class AppTest {
    @get:Rule open val compose: ComposeTestRule = createEmptyComposeRule()
    protected lateinit var node: StubNode
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A wallet already in the app's store, from a known private key. */
    protected fun storedWallet(privateKey: String, label: String): StoredWallet {
        AndroidKeyStoreStub.install()
        val keys = Crypto.walletFromPrivateKey(privateKey)
        return WalletStore(context).addWallet(keys.address, keys.publicKey, keys.privateKey, label)
    }

    protected fun launch(genesis: Genesis = Genesis()): ActivityScenario<MainActivity> {
        node = AppHost.start(genesis)
        return start()
    }

    /** Starts MainActivity against the node the app's setting points at, with nothing left from an earlier test. */
    protected fun start(): ActivityScenario<MainActivity> {
        // No answers cached from an earlier test's node, and view models built on this test's
        // Application (the view-model factory keeps the first one it was given in a static).
        ApiCache.clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stopNode() { if (::node.isInitialized) node.close() }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node through its click action, wherever it lies (under the floating bars or scrolled away). */
    protected fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * A proxy in front of [node] that holds back for [holdMs] the answer to each request [late] picks
     * (by path and body); [asked] counts down as such a request arrives, [answered] once it is answered.
     */
    protected fun holdingProxy(holdMs: Long, asked: CountDownLatch, answered: CountDownLatch, late: (String, String) -> Boolean): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes()
                val held = late(exchange.requestURI.path, String(body))
                if (held) { asked.countDown(); Thread.sleep(holdMs) }
                val forward = URL(node.baseUrl + exchange.requestURI).openConnection() as HttpURLConnection
                forward.requestMethod = exchange.requestMethod
                if (body.isNotEmpty()) forward.apply { doOutput = true }.outputStream.use { it.write(body) }
                val answer = (if (forward.responseCode < 400) forward.inputStream else forward.errorStream).use { it.readBytes() }
                exchange.sendResponseHeaders(forward.responseCode, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
                if (held) answered.countDown()
            }
            start()
        }

    /** A GET on the stand-in node's HTTP API, as JSON. */
    protected fun nodeGet(path: String): JsonObject = Json.parseToJsonElement(URL(node.baseUrl + path).readText()).jsonObject

    /** A file the host's document provider offers to the system picker, as the content URI the picker hands back. */
    protected fun pickable(name: String, bytes: ByteArray): Uri {
        if (HostDocuments.sizes.isEmpty()) Robolectric.setupContentProvider(HostDocuments::class.java, HostDocuments.AUTHORITY)
        HostDocuments.sizes[name] = bytes.size.toLong()
        return Uri.parse("content://${HostDocuments.AUTHORITY}/$name").also {
            shadowOf(context.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
        }
    }

    /** A place the save dialog hands back: what the app writes there lands in [file]. */
    protected fun savable(file: File): Uri = Uri.parse("content://${HostDocuments.AUTHORITY}/saved/${file.name}").also {
        shadowOf(context.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
    }

    /** Answers the activity the app started for a result (the system's file picker or save dialog) with [uri]. */
    protected fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri, timeoutMs: Long = 10_000) {
        var asked: ShadowActivity.IntentForResult? = null
        compose.waitUntil(timeoutMs) { scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult }; asked != null }
        scenario.onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @After fun forgetDocuments() = HostDocuments.sizes.clear()
}

/** The host's document provider: names and sizes of the files a test offers through [AppTest.pickable]. */
class HostDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "io.talvitia.wallet.test.documents"
        val sizes = HashMap<String, Long>()
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, sizes[uri.lastPathSegment])) }
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
