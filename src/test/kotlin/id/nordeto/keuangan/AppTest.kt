package id.nordeto.keuangan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import id.nordeto.keuangan.standin.StandInServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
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
    fun waitForText(text: String, timeoutMillis: Long = 10_000, substring: Boolean = true) =
        waitFor("\"$text\" to appear", timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    /** Waits in real time until [done] holds, idling the main looper between looks. */
    fun waitFor(what: String, timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "waited for $what; on screen: ${onScreen()}" }
            Thread.sleep(50)
        }
    }

    /** The texts on screen, for a failure's message. */
    private fun onScreen() = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")

    /** Creates an item through the API; its id. A refusal fails the test with the server's answer. */
    fun created(method: String, path: String, body: String): Int {
        val answer = api(method, path, body)
        val data = answer["data"] as? JsonObject ?: error("$path: $answer")
        return data.getValue("id").jsonPrimitive.int
    }

    /** The last text field whose label (or text) holds [label]. */
    fun field(label: String) = compose.onAllNodes(hasText(label, substring = true) and hasSetTextAction()).onLast()

    /** The last clickable node that reads [label]. */
    fun button(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast()

    /** Scrolls the node into view when it sits in a scrolling column, then taps it. */
    fun SemanticsNodeInteraction.tap() {
        runCatching { performScrollTo() }
        performClick()
    }

    /**
     * Waits for [text], then runs the click action of the last node showing it, so a node under the
     * tab bar or a sheet is still reached.
     */
    fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring = substring)
        compose.onAllNodesWithText(text, substring = substring).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Replaces the text of the [index]th text field on screen. */
    fun type(index: Int, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(hasSetTextAction())[index].apply { performTextClearance(); performTextInput(text) }
        compose.waitForIdle()
    }

    /** Opens a bottom tab by its label. */
    fun tab(label: String) {
        waitForText("Beranda")
        compose.onAllNodesWithText(label).onLast().performClick()
        compose.waitForIdle()
    }

    /** Opens a section from "Lainnya". */
    fun open(label: String) {
        waitForText("Lainnya")
        compose.onAllNodesWithText("Lainnya")[0].performSemanticsAction(SemanticsActions.OnClick)
        tap(label)
    }

    /** Waits for an icon described as [description] (e.g. "Kembali"), then runs the click action of the last one. */
    fun tapIcon(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Runs [share], which opens the share sheet for a CSV (now or once its data arrives); the CSV's text. FileProvider keeps the
     * cache folder of the first test in this JVM, while Robolectric gives each test its own, so
     * its cache is emptied first.
     */
    fun sharedCsv(share: () -> Unit): String {
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        share()
        val started = org.robolectric.Shadows.shadowOf(app as android.app.Application)
        waitFor("the share sheet") { started.peekNextStartedActivity() != null }
        val chooser = started.nextStartedActivity
        check(chooser?.action == android.content.Intent.ACTION_CHOOSER) { "no share sheet: $chooser" }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!
        return java.io.File(java.io.File(app.cacheDir, "exports"), uri.lastPathSegment!!).readText()
    }

    private companion object {
        val http = OkHttpClient()
    }
}
