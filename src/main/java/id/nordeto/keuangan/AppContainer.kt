package id.nordeto.keuangan

import android.app.Application
import android.os.Build
import id.nordeto.keuangan.data.ApiClient
import id.nordeto.keuangan.data.ApiErrorBody
import id.nordeto.keuangan.data.KeuanganRepository
import id.nordeto.keuangan.data.PortalClient
import id.nordeto.keuangan.data.TokenStore
import id.nordeto.keuangan.push.Deeplink
import id.nordeto.keuangan.push.PushManager
import id.nordeto.keuangan.ui.theme.AppearanceStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Container dependensi — dibuat oleh [KeuanganApp].
 *
 * Token auth disimpan sebagai *volatile cache* yang sinkron dengan
 * [TokenStore]; semua perubahan lewat [saveToken]/[clearToken].
 */
class AppContainer(app: Application) {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val tokenStore = TokenStore(app)
    val push = PushManager(app)
    /** Preferensi tema. */
    val appearance = AppearanceStore(app)

    /** Deeplink notifikasi yang menunggu diproses (null = tidak ada). */
    val deeplink = MutableStateFlow<Deeplink?>(null)

    /** Broadcast sesi kedaluwarsa. */
    private val _unauthorized = MutableSharedFlow<ApiErrorBody?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val unauthorized: SharedFlow<ApiErrorBody?> = _unauthorized

    /** Percobaan mutasi yang ditolak pada sesi read-only. */
    private val _readOnlyRefused = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val readOnlyRefused: SharedFlow<Unit> = _readOnlyRefused

    /**
     * Written from coroutines and read by the token provider during requests; volatile keeps each
     * read current.
     */
    @Volatile
    var token: String? = null
        private set

    /**
     * A 401 clears only the in-memory token, and TokenStore keeps its copy until clearToken.
     * tryEmit never suspends: with no collector the event is dropped, and only the newest pending
     * event is kept.
     */
    val repository: KeuanganRepository = KeuanganRepository(
        api = ApiClient.create(
            tokenProvider = { token },
            onUnauthorized = { body ->
                // Only the 401 that ends the session is told: later ones go without a token and
                // would replace its message.
                if (token != null) {
                    token = null
                    _unauthorized.tryEmit(body)
                }
            },
            onReadOnly = { _readOnlyRefused.tryEmit(Unit) },
        ),
    )

    /** Portal — memakai repository yang sama. */
    val portal = PortalClient(repository)

    /** Nama perangkat untuk label device; huruf awal pabrikan dijadikan kapital. */
    val deviceName: String = run {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar {
            it.uppercase(Locale.ROOT)
        }
        // distinct drops the model only when it exactly equals the capitalized maker; e.g.
        // "samsung" and "SM-A515F" give "Samsung SM-A515F", capped at 60 characters.
        listOf(manufacturer, Build.MODEL).distinct()
            .joinToString(" ").take(60)
    }

    suspend fun restoreToken() {
        token = tokenStore.current()
    }

    suspend fun saveToken(value: String) {
        // Memory is updated before the store, so requests use the new token before it is
        // persisted.
        token = value
        tokenStore.save(value)
    }

    suspend fun clearToken() {
        token = null
        portal.forget() // ingatan portal dibersihkan bersama sesi
        tokenStore.clear()
    }
}
