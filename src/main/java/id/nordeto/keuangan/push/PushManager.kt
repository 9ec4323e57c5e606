/*
 * Registers this device for push reminders. sync fetches the server's push config, caches it in
 * the "push" preferences, brings up the default FirebaseApp from it, then sends the FCM token to
 * the server, publishing each outcome as a State. start rebuilds Firebase from the cached config
 * at launch, so token callbacks can work before any sync runs. state is the shared observable
 * view: each sync path sets it through publish, onNewToken patches it and signedOut resets it.
 */
package id.nordeto.keuangan.push

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import id.nordeto.keuangan.data.DevicePayload
import id.nordeto.keuangan.data.FirebaseClient
import id.nordeto.keuangan.data.KeuanganRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mendaftarkan perangkat ini ke peladen agar pengingat bisa didorong ke lacinya.
 */
class PushManager(private val app: Application) {

    private val prefs: SharedPreferences = app.getSharedPreferences("push", Context.MODE_PRIVATE)

    /**
     * The default values mean "not yet checked". checked becomes true once a sync finishes,
     * however it ended.
     */
    data class State(
        val checked: Boolean = false,
        /** Peladen punya konfigurasi pendaftar yang lengkap. */
        val serverReady: Boolean = false,
        /** Token sudah tercatat di peladen. */
        val registered: Boolean = false,
        val message: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Membuat kanal notifikasi dan menyiapkan Firebase dari konfigurasi yang tersimpan.
     */
    fun start() {
        createChannel()
        // Skipped when any of the four cached keys is missing, for example on first launch before
        // any sync has saved them.
        cached()?.let { initialize(it) }
    }

    /**
     * Mengembalikan status pendaftaran ke keadaan awal.
     */
    fun signedOut() {
        _state.value = State()
    }

    /**
     * Mengambil konfigurasi push dari peladen, menyiapkan Firebase, lalu mendaftarkan token perangkat.
     */
    suspend fun sync(repository: KeuanganRepository, deviceName: String): State {
        // 1) Ambil konfigurasi push dari peladen.
        val config = repository.call { pushConfig().data }
            .getOrElse { return publish(State(checked = true, message = it.message)) }

        val client = config.android
        // Disabled push and a missing Android client both report serverReady false, with no
        // message and nothing cached.
        if (!config.enabled || client == null) {
            return publish(State(checked = true, serverReady = false))
        }

        // Saved before the initialize check, so when the running FirebaseApp differs, start uses
        // this new config on the next process launch. That is why the message below asks for a
        // full restart.
        save(client)

        // 2) FirebaseApp hanya sekali per proses, jadi konfigurasi yang sudah berjalan
        // harus sama dengan yang dikirim peladen.
        if (!initialize(client)) {
            return publish(
                State(
                    checked = true,
                    serverReady = true,
                    message = "Konfigurasi Firebase di server berubah. Tutup aplikasi sepenuhnya lalu buka lagi.",
                ),
            )
        }

        // 3) Minta token FCM lalu daftarkan ke peladen.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }
            .getOrElse {
                // Any failure of the token request ends here, and the thrown exception's text is
                // replaced by a fixed message.
                return publish(
                    State(
                        checked = true,
                        serverReady = true,
                        message = "Token Firebase belum didapat. Periksa koneksi, lalu buka lagi layar ini.",
                    ),
                )
            }

        // The server call's result decides only registered and message. serverReady stays true
        // either way.
        return repository.call { registerDevice(DevicePayload(token = token, deviceName = deviceName)) }
            .fold(
                onSuccess = { publish(State(checked = true, serverReady = true, registered = true)) },
                onFailure = { publish(State(checked = true, serverReady = true, message = it.message)) },
            )
    }

    /**
     * Mendaftarkan token baru dari FCM ke peladen.
     */
    suspend fun onNewToken(token: String, repository: KeuanganRepository, deviceName: String) {
        // On failure the state is left unchanged. On success the other fields, such as serverReady
        // and checked, keep their earlier values.
        repository.call { registerDevice(DevicePayload(token = token, deviceName = deviceName)) }
            .onSuccess { _state.value = _state.value.copy(registered = true, message = null) }
    }

    // ----- izin -----

    fun permissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Apakah izin notifikasi sudah pernah ditanyakan. */
    var permissionAsked: Boolean
        get() = prefs.getBoolean(KEY_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_ASKED, value).apply()

    // ----- sisanya -----

    private fun publish(state: State): State {
        _state.value = state
        return state
    }

    private fun createChannel() {
        // Notification channels exist only from API 26, so nothing is created below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL,
            "Pengingat",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Pengingat agenda, tagihan rutin, dan cicilan" }
        app.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun initialize(client: FirebaseClient): Boolean {
        val options = FirebaseOptions.Builder()
            .setProjectId(client.projectId)
            .setApplicationId(client.appId)
            .setApiKey(client.apiKey)
            .setGcmSenderId(client.senderId)
            .build()

        // Only the app with the default name is checked. Other named apps are ignored.
        val existing = FirebaseApp.getApps(app).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
        // Only applicationId and apiKey are compared, so a change to projectId or senderId alone
        // still counts as matching.
        if (existing != null) {
            // sudah diinisialisasi — hanya sah kalau konfigurasinya sama
            return existing.options.applicationId == options.applicationId &&
                existing.options.apiKey == options.apiKey
        }
        // An exception from initializeApp is caught and reported as false, which sync turns into
        // the config-changed message.
        return runCatching { FirebaseApp.initializeApp(app, options) }.isSuccess
    }

    /**
     * Each ?: return null exits the whole function, so a client is built only when all four keys
     * are stored.
     */
    private fun cached(): FirebaseClient? = FirebaseClient(
        projectId = prefs.getString(KEY_PROJECT, null) ?: return null,
        appId = prefs.getString(KEY_APP, null) ?: return null,
        apiKey = prefs.getString(KEY_API, null) ?: return null,
        senderId = prefs.getString(KEY_SENDER, null) ?: return null,
    )

    private fun save(client: FirebaseClient) {
        prefs.edit()
            .putString(KEY_PROJECT, client.projectId)
            .putString(KEY_APP, client.appId)
            .putString(KEY_API, client.apiKey)
            .putString(KEY_SENDER, client.senderId)
            .apply()
    }

    companion object {
        /**
         * Changing this id makes createChannel register a new channel, while a channel already
         * created under the old id stays on the device.
         */
        const val CHANNEL = "pengingat"
        private const val KEY_PROJECT = "project_id"
        private const val KEY_APP = "app_id"
        private const val KEY_API = "api_key"
        private const val KEY_SENDER = "sender_id"
        private const val KEY_ASKED = "permission_asked"
    }
}
