// STAND-IN HOST, not product code: starts the app the way a phone would, with Robolectric in place
// of the device. It installs the in-memory AndroidKeyStore stand-in, starts the stand-in node
// (genesis from -Dgenesis=FILE, else one funded test address), points the app's node setting at it,
// launches MainActivity and saves a PNG of the first screen. Run it with the README's start command.
package io.talvitia.wallet.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.talvitia.wallet.MainActivity
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.stubs.AndroidKeyStoreStub
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.stubs.node.StubNode
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The device's part: a key store, the node it talks to, and the node setting pointed at it. */
object AppHost {
    fun start(genesis: Genesis): StubNode {
        AndroidKeyStoreStub.install()
        val node = StubNode(genesis).start()
        NodeConfig.setUrl(ApplicationProvider.getApplicationContext(), node.baseUrl)
        return node
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val genesis = System.getProperty("genesis")?.let { Json { ignoreUnknownKeys = true }.decodeFromString(Genesis.serializer(), File(it).readText()) }
            ?: Genesis(balances = mapOf("0x000000000000000000000000000000000000dEaD" to 100_000_000_000))
        AppHost.start(genesis).use { node ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                val image = compose.onRoot().captureToImage().asAndroidBitmap()
                val png = File("target/start.png").absoluteFile
                val copy = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                Canvas(copy).drawBitmap(image, 0f, 0f, null)
                png.outputStream().use { copy.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Talvitia wallet started against the stand-in node at ${node.baseUrl}; first screen saved to $png")
            }
        }
    }
}
