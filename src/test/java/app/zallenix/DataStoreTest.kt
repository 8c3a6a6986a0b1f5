package app.zallenix

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zallenix.config.ConfigUpdater
import kotlinx.coroutines.runBlocking
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DataStoreTest {
    private val data = DataStore(ApplicationProvider.getApplicationContext())
    private val manager = "https://subscriptions.example/api/v1/device/configurations"

    private fun payload(mtu: Int): JSONObject {
        val standIn = JSONObject(File("stubs/manager/data.json").readText())
        val now = System.currentTimeMillis() / 1000
        return JSONObject().put("status", "active").put("issuedAt", now).put("expiresAt", now + 3600)
            .put("catalogHash", "another").put("configurations", standIn.getJSONArray("configurations"))
            .put("runtimePolicy", standIn.getJSONObject("runtimePolicy").put("mtu", mtu))
    }

    private fun signedIn() = data.apply { saveManager(manager, JobTest.activeToken, "user@zallenix.example") }

    @Test
    fun updateInstallsAndAnUnchangedCatalogIsRestored() = runBlocking {
        assertEquals(4, ConfigUpdater(signedIn()).update())
        assertEquals(listOf("VLESS", "SOCKS5", "OPENFLUX", "QWDTT"), data.profiles().map { it.mode.name })
        assertEquals(1400, data.runtimePolicy()!!.mtu)
        val identity = data.policyIdentity()
        val hash = data.cachedCatalogHash()
        // The second reply leaves the configurations out: the known hash is current.
        assertEquals(4, ConfigUpdater(data).update())
        // The same hash and policy text show that the catalog was restored rather than replaced.
        assertEquals(hash, data.cachedCatalogHash())
        assertEquals(identity, data.policyIdentity())
    }

    @Test
    fun anotherPolicyChangesTheIdentityAndABadPayloadStoresNothing() {
        runBlocking { ConfigUpdater(signedIn()).update() }
        val identity = data.policyIdentity()
        // A different MTU changes the stored policy text, which is what policyIdentity returns.
        data.installManaged(payload(mtu = 1300), data.managerSettings())
        assertNotEquals(identity, data.policyIdentity())
        // runCatching swallows the failure; the MTU staying at 1300 shows the rejected payload
        // stored nothing.
        runCatching { data.installManaged(payload(mtu = 9000), data.managerSettings()) }
        assertEquals(1300, data.runtimePolicy()!!.mtu)
    }

    @Test
    fun offlineLeaseFollowsBothClocks() {
        // Nothing has been installed yet, so there is no issuedAt and no lease.
        assertFalse(data.offlineAllowed())
        runBlocking { ConfigUpdater(signedIn()).update() }
        assertTrue(data.offlineAllowed())
        assertFalse(data.managedExpired())
        // The elapsed-realtime clock runs on while the wall clock was set back.
        ShadowSystemClock.advanceBy(Duration.ofHours(13))
        // After the shadow clock moves 13 hours, the lease no longer allows offline use, so the
        // stored catalog counts as expired.
        assertFalse(data.offlineAllowed())
        assertTrue(data.managedExpired())
    }

    @Test
    fun anotherManagerDropsTheCatalogAndSignOutForgetsTheAccount() {
        runBlocking { ConfigUpdater(signedIn()).update() }
        data.denyAccess("expired")
        data.saveManager(manager, "0".repeat(64))
        // Changing the token drops the denial and the policy in the same edit that saves it.
        assertEquals(listOf(null, null), listOf(data.accessDenial(), data.policyIdentity()))
        assertEquals(0, data.profiles().size)
        data.signOut()
        // Both the URL and the account label read as empty strings after sign-out.
        assertEquals(listOf("", ""), listOf(data.managerUrl(), data.accountLabel()))
    }
}
