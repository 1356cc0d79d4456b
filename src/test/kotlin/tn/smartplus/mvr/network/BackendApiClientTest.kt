/*
 * Tests BackendApiClient against a MockWebServer: login storing tokens, a single refresh and retry
 * on 401, the session ending when refresh fails, and error-body parsing. Each test queues
 * responses in the order the client should send its requests, then reads those requests back with
 * takeRequest to check paths and headers.
 */
package tn.smartplus.mvr.network

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tn.smartplus.mvr.security.SecureStorage

@RunWith(RobolectricTestRunner::class)
class BackendApiClientTest {
    private val server = MockWebServer().apply { start() }
    private val storage = SecureStorage(RuntimeEnvironment.getApplication())
    private val client = BackendApiClient(server.url("/api/v1/").toString(), storage, null, true)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a token body whose access and refresh tokens are one character repeated 43 times, so
     * a test can tell which response's tokens were stored or sent.
     */
    private fun tokens(access: Char, refresh: Char) = MockResponse().setBody(
        """{"token_type":"Bearer","access_token":"${access.toString().repeat(43)}",
           "refresh_token":"${refresh.toString().repeat(43)}","client":{"id":"c1","nom":"Ali","email":"a@x.tn"}}"""
    )

    /**
     * Takes the login request off the queue so that later takeRequest calls start with the next
     * request.
     */
    private fun login() = runBlocking {
        server.enqueue(tokens('a', 'r'))
        client.login("a@x.tn", "secret-pass", "inst").getOrThrow()
        server.takeRequest()
    }

    @Test
    fun login_storesTokens_and401RefreshesOnceThenRetries() = runBlocking {
        login()
        assertEquals("a".repeat(43), storage.getAuthTokens()!!.accessToken)
        // Queued in order: the first /me gets 401, the refresh returns the b/s tokens, and the
        // retried /me succeeds.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(tokens('b', 's'))
        server.enqueue(MockResponse().setBody("""{"id":"c1","nom":"Ali","email":"a@x.tn"}"""))

        assertEquals("Ali", client.getProfile().getOrThrow().nom)
        assertEquals("/api/v1/me", server.takeRequest().path)
        assertEquals("/api/v1/auth/refresh", server.takeRequest().path)
        assertEquals("Bearer " + "b".repeat(43), server.takeRequest().getHeader("Authorization"))
        // Three requests after login, with no second refresh and no extra retry.
        assertEquals(3 + 1, server.requestCount)
        assertEquals("s".repeat(43), storage.getAuthTokens()!!.refreshToken)
    }

    @Test
    fun failedRefresh_endsInReconnectRequired() = runBlocking {
        login()
        server.enqueue(MockResponse().setResponseCode(401))
        // The refresh is rejected as well, with an error body.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"code":"INVALID_TOKEN","message":"x"}}"""))

        assertEquals(401, (client.getProfile().exceptionOrNull() as BackendApiException).statusCode)
        assertEquals(SessionState.RECONNECT_REQUIRED, client.sessionStateFlow.value)
        // No further request leaves once a new login is required.
        client.getProfile()
        // The count is still login plus the two above, so the extra getProfile sent nothing.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun parseError_readsBothErrorShapesAndFallsBack() {
        val obj = client.parseError(409, """{"error":{"code":"VERSION_CONFLICT","message":"Version périmée","details":{"n":3}}}""")
        assertEquals("VERSION_CONFLICT", obj.errorCode)
        assertEquals("Version périmée", obj.errorMessage)
        // The JSON number 3 is read back as a Double, hence 3.0.
        assertEquals(3.0, obj.details!!["n"])
        val flat = client.parseError(403, """{"error":"FEATURE_UNAVAILABLE","message":"Offre"}""")
        assertEquals("FEATURE_UNAVAILABLE" to "Offre", flat.errorCode to flat.errorMessage)
        // A non-JSON body falls back to HTTP_<status> as the code, the raw body as the message,
        // and no details.
        val html = client.parseError(502, "<html>bad gateway</html>")
        assertEquals("HTTP_502" to "<html>bad gateway</html>", html.errorCode to html.errorMessage)
        assertNull(html.details)
    }
}
