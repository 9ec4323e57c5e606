/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * An in-memory HTTP server (JDK com.sun.net.httpserver + kotlinx-serialization-json) on 127.0.0.1 that
 * serves the mobile API under /api/mobile/ and the billing portal under /chat-api/. This file holds the
 * server class, the transport rules (envelope, errors, bearer tokens, suspension, read-only window,
 * permissions, Idempotency-Key) and the `main` that starts it as a process.
 */
package id.nordeto.keuangan.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// ---------------------------------------------------------------------------------------------
// JSON helpers
// ---------------------------------------------------------------------------------------------

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is LocalDate -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs.map { it.first to toJson(it.second) }.toTypedArray()))

/** Reads a request body; a missing key and an explicit null both read as null. */
class Body(val o: JsonObject) {
    fun has(k: String) = k in o
    private fun prim(k: String): JsonPrimitive? = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    fun str(k: String): String? = prim(k)?.content
    /** Trimmed text, blank as null. */
    fun text(k: String): String? = str(k)?.trim()?.ifEmpty { null }
    fun long(k: String): Long? = prim(k)?.let { it.longOrNull ?: it.content.trim().toLongOrNull() }
    fun int(k: String): Int? = long(k)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    fun bool(k: String): Boolean? = prim(k)?.let { it.booleanOrNull ?: it.content.toBooleanStrictOrNull() }
    fun date(k: String): LocalDate? = parseDate(text(k))
    fun array(k: String): JsonArray? = o[k] as? JsonArray
    fun longList(k: String): List<Long>? = array(k)?.map { (it as? JsonPrimitive)?.longOrNull ?: Long.MIN_VALUE }
}

// ---------------------------------------------------------------------------------------------
// Replies and errors
// ---------------------------------------------------------------------------------------------

/** A finished reply; [json] is sent as is (no envelope added). */
class Reply(val status: Int, val json: JsonElement, val contentType: String = "application/json; charset=utf-8")

class ApiError(val status: Int, override val message: String, val errors: Map<String, List<String>>? = null,
               val code: String? = null) : RuntimeException(message)

fun fail(status: Int, message: String, code: String? = null): Nothing = throw ApiError(status, message, null, code)
fun notFound(what: String = "Data"): Nothing = fail(404, "$what tidak ditemukan.")
fun forbidden(message: String = "Anda tidak punya akses untuk tindakan ini."): Nothing = fail(403, message, "FORBIDDEN")
fun invalid(field: String, message: String): Nothing = throw ApiError(422, message, mapOf(field to listOf(message)))
/** A 422 with a message only (the form shows it as a general error). */
fun refuse(message: String): Nothing = throw ApiError(422, message)

/** Collects field errors; [done] throws a 422 when any were added. */
class Errors {
    val map = linkedMapOf<String, MutableList<String>>()
    fun add(field: String, message: String) { map.getOrPut(field) { mutableListOf() } += message }
    fun check(ok: Boolean, field: String, message: String) { if (!ok) add(field, message) }
    fun has(field: String) = field in map
    fun done() {
        if (map.isNotEmpty()) throw ApiError(422, map.values.first().first(), map)
    }
}

// ---------------------------------------------------------------------------------------------
// Routing
// ---------------------------------------------------------------------------------------------

class Call(val state: StandInState, val method: String, val path: String, val params: Map<String, String>,
           val query: Map<String, String>, val body: Body, val headers: Headers, val origin: String) {
    var session: Session? = null
    var userOrNull: User? = null
    var familyOrNull: Family? = null
    val user: User get() = userOrNull ?: fail(401, "Sesi Anda sudah berakhir. Silakan masuk lagi.")
    val family: Family get() = familyOrNull ?: fail(401, "Sesi Anda sudah berakhir. Silakan masuk lagi.")
    val permissions: Set<String> get() = family.permissionsOf(user)

    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: notFound()
    fun can(p: String) = p in permissions
    fun need(vararg anyOf: String) { if (anyOf.none(::can)) forbidden() }
    fun q(name: String): String? = query[name]?.trim()?.ifEmpty { null }
}

class Route(val method: String, val segments: List<String>, val auth: Boolean, val perms: List<String>,
            val created: Boolean, val handler: Call.() -> Any?)

class Router {
    val routes = mutableListOf<Route>()
    private fun add(method: String, pattern: String, perms: Array<out String>, auth: Boolean, created: Boolean, h: Call.() -> Any?) {
        routes += Route(method, pattern.split('/'), auth, perms.toList(), created, h)
    }
    fun get(p: String, vararg perms: String, auth: Boolean = true, h: Call.() -> Any?) = add("GET", p, perms, auth, false, h)
    fun post(p: String, vararg perms: String, auth: Boolean = true, created: Boolean = false, h: Call.() -> Any?) = add("POST", p, perms, auth, created, h)
    fun put(p: String, vararg perms: String, h: Call.() -> Any?) = add("PUT", p, perms, true, false, h)
    fun delete(p: String, vararg perms: String, h: Call.() -> Any?) = add("DELETE", p, perms, true, false, h)

    fun match(method: String, path: String): Pair<Route, Map<String, String>>? {
        val parts = path.split('/')
        var pathMatched = false
        for (r in routes) {
            if (r.segments.size != parts.size) continue
            val params = mutableMapOf<String, String>()
            val ok = r.segments.indices.all { i ->
                val s = r.segments[i]
                if (s.startsWith("{")) { params[s.trim('{', '}')] = parts[i]; true } else s == parts[i]
            }
            if (!ok) continue
            pathMatched = true
            if (r.method == method) return r to params
        }
        if (pathMatched) fail(405, "Metode tidak didukung untuk alamat ini.")
        return null
    }
}

/** Paths under these prefixes stay writable while the subscription is read-only (api.md §0). */
private val WRITABLE_WHEN_READ_ONLY = listOf("auth/", "subscription", "profile", "push/devices")

// ---------------------------------------------------------------------------------------------
// The server
// ---------------------------------------------------------------------------------------------

/**
 * The stand-in server. `StandInServer(0)` binds a free port at construction; [start] begins serving.
 * [state] is the whole in-memory state (public so tests can change it directly).
 */
class StandInServer(port: Int = 0, val logRequests: Boolean = false) {
    val state = StandInState()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int get() = http.address.port
    /** Base URL of the mobile API, as the app's Retrofit expects it (ends in a slash). */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/mobile/"
    /** Base of the billing portal (what PortalClient derives from the base URL). */
    val portalUrl: String get() = "http://127.0.0.1:$port/chat-api"
    private val json = Json { prettyPrint = false }
    private val mobile = Router().apply { authRoutes(); ledgerRoutes(); scheduleRoutes() }
    private val portal = Router().apply { portalRoutes() }
    private var executor: ExecutorService? = null
    private var scheduler: ScheduledExecutorService? = null

    init {
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace() }; ex.close() }
    }

    fun start(): StandInServer {
        executor = Executors.newFixedThreadPool(4).also { http.executor = it }
        http.start()
        scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "standin-reminders").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ runCatching { synchronized(state) { runReminders(state) } } }, 1, 60, TimeUnit.SECONDS) }
        return this
    }

    fun stop() {
        http.stop(0)
        executor?.shutdownNow()
        scheduler?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val rawPath = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val origin = "http://127.0.0.1:$port"
        val reply = try {
            when {
                rawPath.startsWith("/api/mobile/") -> dispatch(mobile, ex, rawPath.removePrefix("/api/mobile/"), query, text, origin, mobileApi = true)
                rawPath.startsWith("/chat-api/") -> dispatch(portal, ex, rawPath.removePrefix("/chat-api/"), query, text, origin, mobileApi = false)
                else -> fail(404, "Alamat tidak dikenal.")
            }
        } catch (e: ApiError) {
            errorReply(e)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("message" to "Kesalahan di server stand-in: ${e.message}"))
        }
        if (logRequests) println("[standin] ${ex.requestMethod} $rawPath → ${reply.status}")
        val bytes = if (reply.json is JsonPrimitive && reply.contentType.startsWith("text/")) reply.json.content.toByteArray()
        else json.encodeToString(JsonElement.serializer(), reply.json).toByteArray()
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorReply(e: ApiError) = Reply(e.status, JsonObject(listOfNotNull("message" to toJson(e.message),
        e.errors?.let { "errors" to toJson(it) }, e.code?.let { "code" to toJson(it) }).toMap()))

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun dispatch(router: Router, ex: HttpExchange, path0: String, query: Map<String, String>, text: String,
                         origin: String, mobileApi: Boolean): Reply {
        val path = path0.trimEnd('/')
        val method = ex.requestMethod.uppercase()
        val (route, params) = router.match(method, path) ?: fail(404, "Alamat tidak dikenal.")
        val body = if (text.isBlank()) Body(JsonObject(emptyMap())) else {
            val el = runCatching { Json.parseToJsonElement(text) }.getOrElse { fail(400, "Isi permintaan bukan JSON yang sah.") }
            Body(el as? JsonObject ?: JsonObject(emptyMap()))
        }
        val call = Call(state, method, path, params, query, body, ex.requestHeaders, origin)
        synchronized(state) {
            if (mobileApi) authorize(call, route)
            val key = ex.requestHeaders.getFirst("Idempotency-Key")?.takeIf { it.isNotBlank() }
            val storeKey = key?.let { "${call.userOrNull?.id ?: 0}|$method|$path|$it" }
            storeKey?.let { state.idempotent[it] }?.let { return it }
            val result = route.handler(call)
            val reply = result as? Reply ?: Reply(if (route.created) 201 else 200, obj("data" to result))
            if (storeKey != null && reply.status in 200..299) state.idempotent[storeKey] = reply
            return reply
        }
    }

    /** Bearer token, suspension, read-only window and the route's permission. */
    private fun authorize(call: Call, route: Route) {
        val token = call.headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val session = token?.let { state.sessions[it] }
        if (session != null) {
            val user = state.users().firstOrNull { it.id == session.userId }
            if (user != null && user.isActive) {
                call.session = session; call.userOrNull = user; call.familyOrNull = state.familyOf(user)
            }
        }
        if (!route.auth) return
        val family = call.familyOrNull ?: fail(401, "Sesi Anda sudah berakhir. Silakan masuk lagi.")
        family.settle()
        if (family.suspended) fail(401, SUSPENDED_MESSAGE, "TENANT_SUSPENDED")
        if (call.method != "GET" && family.readOnly && WRITABLE_WHEN_READ_ONLY.none { call.path.startsWith(it) }) {
            fail(403, READ_ONLY_MESSAGE, "SUBSCRIPTION_READ_ONLY")
        }
        if (route.perms.isNotEmpty()) call.need(*route.perms.toTypedArray())
    }
}

const val SUSPENDED_MESSAGE = "Akun keluarga Anda sedang ditangguhkan. Hubungi layanan pelanggan."
const val READ_ONLY_MESSAGE = "Langganan keluarga Anda sudah berakhir, jadi data hanya bisa dibaca. Perpanjang di halaman Langganan untuk mencatat lagi."

/**
 * Starts the stand-in as a process. Port: first argument, else system property `standin.port`, else 8088.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: 8088
    val server = StandInServer(port, logRequests = true).start()
    println("[standin] Keuangan stand-in server listening on ${server.baseUrl} (portal ${server.portalUrl})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
