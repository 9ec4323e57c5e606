package id.nordeto.keuangan.data

import id.nordeto.keuangan.BuildConfig
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Builds the Retrofit instance. Every 401 fires `onUnauthorized` with the
 *  decoded error body (or null if it could not be read); a 403 whose code is
 *  [ApiCode.SUBSCRIPTION_READ_ONLY] fires `onReadOnly`. */
object ApiClient {
    private val json = Json {
        ignoreUnknownKeys = true  // tolerate server fields we don't model yet
        explicitNulls = false
        // Nulls or unknown enum values for non-null fields with defaults decode to the default.
        coerceInputValues = true
        encodeDefaults = true
    }

    /** The same lenient configuration used by the converter factory. */
    val lenientJson: Json get() = json

    private fun errorBody(response: Response): ApiErrorBody? = runCatching {
        // Peeking copies up to 16384 bytes (1 shl 14) without consuming the body, so Retrofit can
        // still read it. A longer body is cut off, fails to decode and yields null.
        json.decodeFromString<ApiErrorBody>(response.peekBody(1L shl 14).string())
    }.getOrNull()

    fun create(
        tokenProvider: () -> String?,
        onUnauthorized: (ApiErrorBody?) -> Unit,
        onReadOnly: () -> Unit,
    ): KeuanganApi {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
            // A null token sends the request without an Authorization header.
            tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
            val response = chain.proceed(request.build())
            // Callbacks run on the OkHttp call thread, and the response is still returned, so the
            // caller sees the error too.
            if (response.code == 401) {
                onUnauthorized(errorBody(response))
            }
            if (response.code == 403) {
                // The read-only state is derived from the response on every
                // request, never cached.
                if (errorBody(response)?.code == ApiCode.SUBSCRIPTION_READ_ONLY) onReadOnly()
            }
            response
        }
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs request and response lines only, not headers or bodies.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
            // Avoid echoing tokens or personal entries in non-debug builds.
            else HttpLoggingInterceptor.Level.NONE
        }
        val builder = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
        // Optional backend status simulation; nothing is added when
        // DebugSimulation.interceptor() returns null.
        DebugSimulation.interceptor()?.let { builder.addInterceptor(it) }
        // Interceptors run in the order added, so the auth interceptor wraps the simulation and
        // logging. It sees any simulated 401/403 and fires the callbacks for it.
        val client = builder
            .addInterceptor(logging)
            // Trust only the bundled root certificates.
            .sslSocketFactory(
                TrustedRoots.certificates.sslSocketFactory(),
                TrustedRoots.certificates.trustManager,
            )
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // The base URL must end in "/" so endpoint paths resolve beneath it.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(KeuanganApi::class.java)
    }
}
