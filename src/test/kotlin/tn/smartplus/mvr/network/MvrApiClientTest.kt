/*
 * Exercises MvrApiClient against a local MockWebServer, with the client built loopback-only so it
 * can reach the server's localhost URL. The server hands out enqueued replies in order, one per
 * request, so in each test the order of enqueue calls must match the order of client calls. The
 * remaining tests check LoopbackOnlyDns on a hostname and on an IPv6 literal. They also check
 * LocalNetworkManager's module access-point detection under Robolectric's Wi-Fi shadows.
 */
package tn.smartplus.mvr.network

import android.net.wifi.WifiManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MvrApiClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * server.url("") ends with a slash, which is trimmed so the base handed to the client has
     * none.
     */
    private val base = server.url("").toString().trimEnd('/')
    private val client = MvrApiClient(enforceLoopbackOnly = true)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a status JSON body. The version defaults to 88, the protocol the client accepts, and
     * accepted is the counter the acknowledgement test watches.
     */
    private fun status(accepted: Int, version: Int = 88) =
        MockResponse().setBody("""{"version":$version,"r1":1,"accepted":$accepted,"last":"OK"}""")

    @Test
    fun status_parsesV88AndRefusesOldProtocol() = runBlocking {
        server.enqueue(status(3))
        server.enqueue(status(3, version = 85))
        // The token goes in padded with spaces, and the header check below expects it trimmed to
        // "tok".
        val ok = client.getStatus(base, " tok ").getOrThrow()
        assertEquals(1, ok.r1)
        // takeRequest returns the first request received, the one answered with version 88.
        assertEquals("tok", server.takeRequest().getHeader("X-API-Key"))
        // The second queued reply carries version 85, and the failure message is expected to name
        // it.
        assertTrue(client.getStatus(base, "tok").exceptionOrNull()!!.message!!.contains("version=85"))
    }

    @Test
    fun command_mapsReplyCodes() = runBlocking {
        // Four replies for four sendCommand calls, in order. 202 is a success, and 401, 429 and
        // 500 are each turned into a failure message; the 500 body is echoed into the text.
        server.enqueue(MockResponse().setResponseCode(202))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        assertEquals("Commande transmise (Code 202)", client.sendCommand(base, "tok", "CMD").getOrThrow())
        assertEquals("X-Command", "CMD", server.takeRequest().getHeader("X-Command"))
        assertEquals("401 Non autorisé : Jeton API refusé", client.sendCommand(base, "tok", "CMD").exceptionOrNull()!!.message)
        assertTrue(client.sendCommand(base, "tok", "CMD").exceptionOrNull()!!.message!!.startsWith("429"))
        assertEquals("Erreur 500 : boom", client.sendCommand(base, "tok", "CMD").exceptionOrNull()!!.message)
    }

    @Test
    fun commandWithAck_waitsForTheAcceptedCounter() = runBlocking {
        // The command reply comes first, then two status polls. accepted is still 5 (equal to
        // initialAccepted) and then becomes 6, so the call has to keep polling until the counter
        // rises above 5 and return that status.
        server.enqueue(MockResponse().setBody("OK"))
        server.enqueue(status(5))
        server.enqueue(status(6))
        assertEquals(6L, client.sendCommandWithAck(base, "tok", "CMD", initialAccepted = 5).getOrThrow().accepted)
    }

    @Test
    fun loopbackDns_resolvesLocalhostAndIpv6Loopback() {
        // single() also fails the test unless exactly one address comes back.
        assertTrue(LoopbackOnlyDns().lookup("localhost").single().isLoopbackAddress)
        assertTrue(LoopbackOnlyDns().lookup("::1").single().isLoopbackAddress)
    }

    @Test
    fun moduleAp_isNotEveryWifiNetwork() {
        val app = RuntimeEnvironment.getApplication()
        fun joined(ssid: String): Boolean {
            val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
            return LocalNetworkManager(app).isConnectedToModuleAp()
        }
        // Only an SSID shaped like the module's access point counts; a home network must not.
        assertFalse(joined("Maison"))
        assertTrue(joined("SMART-42"))
    }
}
