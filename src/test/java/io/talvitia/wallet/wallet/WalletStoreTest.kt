/*
 * Checks that WalletStore gives back a wallet's private key and mnemonic through a new instance on
 * the same context, while the raw "wallets" preference string holds neither in plain text. The
 * key-store provider is registered first.
 */
package io.talvitia.wallet.wallet

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import io.talvitia.wallet.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletStoreTest {
    /**
     * This runs before each test, so the in-memory AndroidKeyStore provider is already registered
     * when WalletStore is first built.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun storesKeyEncryptedAndReadsItBack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val priv = "0x" + "ab".repeat(32)
        WalletStore(ctx).addWallet("0xA1", "0x04ff", priv, "main", mnemonic = "legal winner thank")
        // A second instance can return only what the first one persisted, so a value kept just in
        // memory by the first object would fail the test.
        val fresh = WalletStore(ctx)
        assertEquals(priv, fresh.privateKey("0xA1"))
        assertEquals("legal winner thank", fresh.mnemonic("0xA1"))
        val stored = ctx.getSharedPreferences("talvitia_wallet", Context.MODE_PRIVATE).getString("wallets", "")!!
        assertFalse(stored.contains("ab".repeat(32)))
        assertFalse(stored.contains("legal"))
    }
}
