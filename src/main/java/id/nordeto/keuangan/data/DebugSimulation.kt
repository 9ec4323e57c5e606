package id.nordeto.keuangan.data

import android.content.Intent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Simulasi keadaan backend yang tidak bisa dipicu dengan mudah di perangkat nyata
 * — ditangguhkan, read-only, perpanjangan by transfer. Backend yang menjawab di
 * simulasi ini TETAP backend sungguhan; yang di-rekayasa cuma jawabannya di
 * perjalanan, jadi tidak ada yang sengaja dibuat rusak di server.
 *
 * Mode dibaca dari extra intent "simulate", dipisah koma, mis. "suspended" atau
 * "readonly,bank".
 *
 * Mode:
 *   suspended  — semua panggilan (kecuali paket/daftar) dibalas 401 TENANT_SUSPENDED.
 *   readonly   — semua penulisan ditolak dengan 403 SUBSCRIPTION_READ_ONLY; tab
 *                Langganan menampilkan masa berlaku habis.
 *   bank       — tab Langganan menampilkan rekening transfer.
 */
object DebugSimulation {

    /**
     * Volatile because the intent sets the modes while interceptor threads read them.
     */
    @Volatile
    private var modes: Set<String> = emptySet()

    /**
     * Baca mode dari extra "simulate" pada intent; tanpa extra itu mode yang ada
     * tidak berubah.
     */
    fun accept(intent: Intent?) {
        intent?.getStringExtra("simulate")?.let {
            // Trimming lets "readonly, bank" match the same as "readonly,bank".
            modes = it.split(',').map(String::trim).toSet()
        }
    }

    /** Awalan path API mobile; yang dicocokkan adalah path sesudahnya. */
    private const val MOBILE = "/api/mobile/"

    /** Path yang TETAP bisa ditulis saat read-only. */
    private val writableWhenReadOnly = listOf("auth/", "subscription", "profile", "push/devices")

    private val json = "application/json".toMediaType()

    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        // A path without the mobile prefix is kept whole and so matches no rule below.
        val path = request.url.encodedPath.substringAfter(MOBILE)
        val subscription = request.method == "GET" && path == "subscription"

        when {
            // Hanya daftar paket dan pendaftaran yang tetap diteruskan ke server.
            "suspended" in modes -> {
                // Suspended is checked first, so it wins over readonly or bank when several are
                // set.
                if (path == "plans" || path == "register") chain.proceed(request)
                else refuse(request, 401, "Akun keluarga Anda sedang ditangguhkan. Hubungi layanan pelanggan.", "TENANT_SUSPENDED")
            }
            "readonly" in modes -> when {
                // GET always passes; matching is by prefix, so any path under "auth/" stays
                // writable.
                request.method != "GET" && writableWhenReadOnly.none { path.startsWith(it) } ->
                    refuse(request, 403, "Langganan keluarga Anda sudah berakhir, jadi data hanya bisa dibaca. Perpanjang di halaman Langganan untuk mencatat lagi.", "SUBSCRIPTION_READ_ONLY")

                subscription -> rewrite(chain.proceed(request))
                else -> chain.proceed(request)
            }
            "bank" in modes && subscription -> rewrite(chain.proceed(request))
            else -> chain.proceed(request)
        }
    }

    /**
     * The request never reaches the server; OkHttp gets this built response instead.
     */
    private fun refuse(request: Request, status: Int, message: String, code: String): Response =
        Response.Builder()
            .request(request).protocol(Protocol.HTTP_1_1).code(status).message("Simulated")
            .body(JsonObject(mapOf("message" to JsonPrimitive(message), "code" to JsonPrimitive(code))).toString().toResponseBody(json))
            .build()

    /** Tempel rekening/status palsu ke jawaban langganan yang sudah sungguhan. */
    private fun rewrite(response: Response): Response {
        if (!response.isSuccessful) return response
        // string() reads the body once, so every path below must attach a new body.
        val body = response.body?.string() ?: return response
        // A body that is not JSON or has no "data" object goes back unchanged.
        val rewritten = runCatching {
            val root = Json.parseToJsonElement(body).jsonObject
            var data: Map<String, JsonElement> = root.getValue("data").jsonObject
            // Readonly and bank can both apply to the same response.
            if ("readonly" in modes) data = data + mapOf(
                "status" to JsonPrimitive("expired"),
                "read_only" to JsonPrimitive(true),
                "expiring" to JsonPrimitive(false),
                "days_left" to JsonPrimitive(0),
            )
            if ("bank" in modes) data = data + ("bank" to JsonObject(mapOf(
                "name" to JsonPrimitive("Bank Contoh"),
                "account" to JsonPrimitive("1234567890"),
                "holder" to JsonPrimitive("Simulasi (bukan rekening sungguhan)"),
                "whatsapp" to JsonPrimitive("0812-0000-0000"),
            )))
            JsonObject(root + ("data" to JsonObject(data))).toString()
        }.getOrDefault(body)

        return response.newBuilder().body(rewritten.toResponseBody(json)).build()
    }
}
