/*
 * Sends the invitation requests (list, invite, resend and revoke) to the backend and turns each
 * reply into a Result. Each public method passes an HTTP method, a path under API_BASE_URL, an
 * optional JSON body and a serializer to send. send builds and runs the request on the IO
 * dispatcher, reading the container's token on every call. A success body is unwrapped from its
 * Envelope's data field, and a failure becomes an ApiFailure.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.BuildConfig
import id.nordeto.keuangan.data.ApiClient
import id.nordeto.keuangan.data.ApiErrorBody
import id.nordeto.keuangan.data.ApiFailure
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.TrustedRoots
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Invitation endpoints. Uses the container only for the current token and issues its own requests. */
class InvitationApi(private val container: AppContainer) {

    /**
     * The same lenient instance encodes request bodies and decodes both envelopes and error
     * bodies.
     */
    private val json: Json = ApiClient.lenientJson

    suspend fun list(): Result<List<Invitation>> =
        send("GET", "invitations", null, ListSerializer(Invitation.serializer()))

    suspend fun invite(email: String, role: String): Result<Invitation> =
        send("POST", "invitations", json.encodeToString(InvitationRequest.serializer(), InvitationRequest(email, role)), Invitation.serializer())

    /**
     * Sends "{}" rather than null because OkHttp's Request.Builder rejects a POST without a body.
     */
    suspend fun resend(id: Int): Result<Invitation> =
        send("POST", "invitations/$id/resend", "{}", Invitation.serializer())

    /**
     * Decodes data as a plain JsonElement, so any payload shape is accepted.
     */
    suspend fun revoke(id: Int): Result<JsonElement> =
        send("DELETE", "invitations/$id", null, JsonElement.serializer())

    private suspend fun <T> send(method: String, path: String, body: String?, serializer: KSerializer<T>): Result<T> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(BuildConfig.API_BASE_URL.trimEnd('/') + "/" + path)
                .header("Accept", "application/json")
                .apply { container.token?.let { header("Authorization", "Bearer $it") } }
                .method(method, body?.toRequestBody("application/json".toMediaType()))
                .build()

            try {
                // use closes the response; a missing body becomes an empty string.
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // An unparseable error body leaves err null, so the message falls back to
                        // the status text and fields to an empty map.
                        val err = runCatching { json.decodeFromString(ApiErrorBody.serializer(), text) }.getOrNull()
                        return@withContext Result.failure(
                            ApiFailure(
                                message = err?.message ?: when (response.code) {
                                    403 -> "Anda tidak punya akses ke bagian ini."
                                    404 -> "Undangan tidak ditemukan."
                                    429 -> "Terlalu sering. Coba lagi sebentar."
                                    else -> "Permintaan gagal (HTTP ${response.code})."
                                },
                                status = response.code,
                                fields = err?.errors ?: emptyMap(),
                                code = err?.code,
                            )
                        )
                    }
                    // A successful reply must be an Envelope whose data matches serializer;
                    // otherwise the failure keeps the HTTP status.
                    runCatching { Result.success(json.decodeFromString(Envelope.serializer(serializer), text).data) }
                        .getOrElse { Result.failure(ApiFailure("Jawaban server tidak terbaca.", response.code)) }
                }
            } catch (_: IOException) {
                // Only IOExceptions, such as connection errors and timeouts, reach here, and this
                // failure carries no status.
                Result.failure(ApiFailure("Tidak dapat menghubungi server. Periksa koneksi Anda."))
            }
        }

    companion object {
        /**
         * One lazily built client is shared by every instance, using TrustedRoots' socket factory
         * and trust manager with 20 s connect and 30 s read timeouts.
         */
        private val http by lazy {
            OkHttpClient.Builder()
                .sslSocketFactory(TrustedRoots.certificates.sslSocketFactory(), TrustedRoots.certificates.trustManager)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
