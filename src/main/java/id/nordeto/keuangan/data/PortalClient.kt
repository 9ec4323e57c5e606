package id.nordeto.keuangan.data

import id.nordeto.keuangan.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Billing client for the payment portal. Trades a one-time code from the Keuangan API
 * for a bearer token, caches it in memory and reuses it for later calls.
 */
class PortalClient(private val repository: KeuanganRepository) {
    private val json = ApiClient.lenientJson

    private val http = OkHttpClient.Builder()
        .sslSocketFactory(TrustedRoots.certificates.sslSocketFactory(), TrustedRoots.certificates.trustManager)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The portal's plan catalog. Null on any failure. */
    suspend fun catalog(): PortalCatalog? =
        send("GET", "/catalog/$PORTAL_PRODUCT", null, bearer = null, PortalCatalog.serializer()).getOrNull()

    /** Link this app to a portal billing account. */
    suspend fun enroll(): Result<PortalBilling> =
        authed("POST", "/billing/enroll", "{}", PortalBilling.serializer())

    suspend fun summary(): Result<PortalBilling> =
        authed("GET", "/billing", null, PortalBilling.serializer())

    /** One invoice in detail. */
    suspend fun invoice(id: Int): Result<PortalInvoiceDetail> =
        authed("GET", "/billing/invoices/$id", null, PortalInvoiceDetail.serializer())

    /** Pays an invoice with the given method. */
    suspend fun pay(invoiceId: Int, method: String): Result<PortalPayment> {
        val body = json.encodeToString(PortalPay.serializer(), PortalPay(method))
        return authed("POST", "/billing/invoices/$invoiceId/pay", body, PortalPayment.serializer())
    }

    /** Cancel an invoice. */
    suspend fun cancel(invoiceId: Int): Result<PortalInvoice> =
        authed("POST", "/billing/invoices/$invoiceId/cancel", "{}", PortalInvoice.serializer())

    /** Orders a plan for the given billing cycle. */
    suspend fun order(plan: String, cycle: String): Result<PortalInvoice> {
        val body = json.encodeToString(PortalOrder.serializer(), PortalOrder(plan, cycle))
        return authed("POST", "/billing/orders", body, PortalInvoice.serializer())
    }

    /** Forget the cached token. */
    fun forget() {
        // The next authenticated call will sign in again.
        token = null
    }

    // --- Authentication -----------------------------------------------------------------------

    @Volatile private var token: String? = null
    /**
     * Serialises sign-in so that callers racing on an empty token don't each spend a one-time
     * code.
     */
    private val signingIn = Mutex()

    private suspend fun <T> authed(
        method: String,
        path: String,
        body: String?,
        serializer: KSerializer<T>,
    ): Result<T> {
        // If no token can be obtained, the request is never sent and the sign-in failure is
        // returned.
        val first = ensureToken().getOrElse { return Result.failure(it) }
        val result = send(method, path, body, bearer = first, serializer)
        // One retry on 401 with a freshly minted token.
        if ((result.exceptionOrNull() as? ApiFailure)?.status == 401) {
            // Clearing first is required, or ensureToken would hand back the token that was just
            // rejected. There is only one retry, so a second 401 is returned to the caller as is.
            token = null
            val fresh = ensureToken().getOrElse { return Result.failure(it) }
            return send(method, path, body, bearer = fresh, serializer)
        }
        return result
    }

    /**
     * Runs under the lock so that concurrent callers start only one sign-in. The token is stored
     * only when /auth succeeds. After a failure it stays null, so the next call fetches a fresh
     * code and tries again.
     */
    private suspend fun ensureToken(): Result<String> = signingIn.withLock {
        // A second caller waiting on the lock finds the token already minted and returns it.
        token?.let { return@withLock Result.success(it) }

        // The one-time code comes from the Keuangan API.
        val code = repository.call { portalCode().data }.getOrElse { return@withLock Result.failure(it) }
        val body = json.encodeToString(PortalAuth.serializer(), PortalAuth(code.product, code.code))

        send("POST", "/auth", body, bearer = null, PortalToken.serializer())
            .map { it.token }
            .onSuccess { token = it }
    }

    // --- Transport ----------------------------------------------------------------------------

    private val base = BuildConfig.API_BASE_URL.toHttpUrl().newBuilder()
        .encodedPath("/chat-api")
        .build()
        .toString()

    /**
     * Runs on the IO dispatcher because execute() blocks. HTTP errors, unparseable bodies and
     * IOExceptions all come back as ApiFailure results rather than being thrown.
     */
    private suspend fun <T> send(
        method: String,
        path: String,
        body: String?,
        bearer: String?,
        serializer: KSerializer<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // The Authorization header is added only when a bearer is given, so catalog and /auth go
        // out without it.
        val request = Request.Builder()
            .url(base + path)
            .header("Accept", "application/json")
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()

                if (!response.isSuccessful) {
                    // Error bodies may not be JSON. In that case error is null and the generic
                    // message is used.
                    val error = runCatching { json.decodeFromString(ApiErrorBody.serializer(), text) }.getOrNull()
                    // Prefer the first field error, then the server's message.
                    val message = error?.errors?.values?.firstOrNull()?.firstOrNull()
                        ?: error?.message
                        ?: PORTAL_DOWN
                    return@withContext Result.failure(ApiFailure(message, response.code, error?.errors.orEmpty()))
                }

                // Success bodies are wrapped in an Envelope, and only its data is returned. A body
                // that fails to parse becomes a failure carrying the HTTP status.
                runCatching { json.decodeFromString(Envelope.serializer(serializer), text).data }
                    .fold(
                        onSuccess = { Result.success(it) },
                        onFailure = {
                            Result.failure(ApiFailure(PORTAL_DOWN, response.code))
                        },
                    )
            }
        } catch (e: IOException) {
            // Transport errors carry no HTTP status, so they never trigger the 401 retry.
            Result.failure(ApiFailure(PORTAL_DOWN))
        }
    }
}
