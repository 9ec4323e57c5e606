/*
 * Runs the app's repository and HTTP client, as the application container wires them, against a
 * local HttpServer whose status and JSON body each test sets before making its call. The server
 * listens on the port of the configured API base URL, so the real client reaches it with no
 * redirection. Each test then checks the ApiFailure that the failed call yields, plus any side
 * effect on the container: the unauthorized or read-only announcement, or the stored token. A
 * fresh server starts before every test and is stopped after it.
 */
package id.nordeto.keuangan.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.BuildConfig
import id.nordeto.keuangan.KeuanganApp
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transport rules of KeuanganRepository + ApiClient, as AppContainer joins them, against a scripted server. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private var status = 200
    private var body = "{}"
    private lateinit var server: HttpServer
    private val app get() = ApplicationProvider.getApplicationContext<KeuanganApp>()
    private val container get() = app.container

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.API_BASE_URL).port), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * A successful result has no exception, so the cast fails and so does the test.
     */
    private fun failureOf(result: Result<*>) = result.exceptionOrNull() as ApiFailure

    @Test
    fun validationErrorsReachTheFailure() = runBlocking {
        status = 422
        body = """{"message":"Nama wajib diisi.","errors":{"name":["Nama wajib diisi."]}}"""
        val failure = failureOf(container.repository.call { accounts() })
        assertEquals("Nama wajib diisi.", failure.message)
        assertEquals(422, failure.status)
        assertEquals(listOf("Nama wajib diisi."), failure.fields["name"])
    }

    @Test
    fun unauthorizedClearsTheTokenAndIsAnnounced() = runBlocking {
        container.saveToken("abc")
        status = 401
        body = """{"message":"Unauthenticated.","code":"TENANT_SUSPENDED"}"""
        // UNDISPATCHED runs the body until it suspends in first(), so the collector is already
        // waiting when the failure is announced. The 5-second timeout keeps a missing announcement
        // from hanging the test.
        val announced = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { container.unauthorized.first() } }
        val failure = failureOf(container.repository.call { me() })
        assertEquals(401, failure.status)
        assertEquals("TENANT_SUSPENDED", announced.await()?.code)
        assertNull(container.token)
    }

    @Test
    fun readOnlyRefusalIsAnnounced() = runBlocking {
        status = 403
        body = """{"message":"Langganan berakhir.","code":"SUBSCRIPTION_READ_ONLY"}"""
        val announced = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { container.readOnlyRefused.first() } }
        val failure = failureOf(container.repository.call { accounts() })
        announced.await()
        assertEquals(ApiCode.SUBSCRIPTION_READ_ONLY, failure.code)
    }

    @Test
    fun unreachableServerGivesTheConnectionMessage() = runBlocking {
        // Stopping the server before the call leaves nothing listening on the port, so the client
        // cannot connect.
        server.stop(0)
        val failure = failureOf(container.repository.call { accounts() })
        assertEquals("Tidak dapat menghubungi server. Periksa koneksi Anda.", failure.message)
    }

    @Test
    fun tokenSurvivesANewContainer() = runBlocking {
        container.saveToken("tetap")
        // A second container over the same application reads back the token that the first one
        // saved.
        val next = AppContainer(app)
        next.restoreToken()
        assertEquals("tetap", next.token)
    }
}
