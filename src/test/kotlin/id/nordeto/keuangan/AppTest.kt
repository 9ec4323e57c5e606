package id.nordeto.keuangan

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import id.nordeto.keuangan.standin.StandInServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as a person starts it: the stand-in server on the port of BuildConfig.API_BASE_URL, for a
 * signed-in job a family registered through the server's API and its token stored, then MainActivity
 * launched from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val signedIn: Boolean = true) {
    lateinit var server: StandInServer
    var token: String? = null
    val app: KeuanganApp get() = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = StandInServer(URI(BuildConfig.API_BASE_URL).port).start()
            if (signedIn) {
                token = register("Keluarga Uji", "budi").getValue("token").jsonPrimitive.content
                runBlocking { app.container.saveToken(token!!) }
            }
        }

        override fun after() = server.stop()
    }).around(compose)

    /** Registers a family whose head is [username] (password "rahasia-123"); the answer's data. */
    fun register(family: String, username: String): JsonObject = api(
        "POST", "register",
        """{"organization_name":"$family","organization_type":"rumah_tangga","name":"Budi Santoso",
           "username":"$username","email":"$username@contoh.id","phone":"081234567890",
           "password":"rahasia-123","password_confirmation":"rahasia-123","accepted_terms":true,
           "device_name":"Uji"}""",
        bearer = null,
    ).getValue("data").jsonObject

    /** One call to the stand-in's API as [bearer] (the stored family by default); the decoded body. */
    fun api(method: String, path: String, body: String? = null, bearer: String? = token): JsonObject {
        val request = Request.Builder().url(server.baseUrl + path)
            .header("Accept", "application/json")
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /** Waits until some node shows [text] (a part of its text is enough), idling the main looper between looks. */
    fun waitForText(text: String, timeoutMillis: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            compose.waitForIdle()
            if (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            check(System.currentTimeMillis() < end) { "\"$text\" did not appear" }
            Thread.sleep(50)
        }
    }

    private companion object {
        val http = OkHttpClient()
    }
}
