/*
 * Handles FCM callbacks. A new token is handed to the push manager on the container scope. Each
 * incoming message, but only while a session exists, becomes a high-priority notification. Its tap
 * intent carries the calendar item as extras, which MainActivity.followDeeplink turns into the
 * container's deeplink.
 */
package id.nordeto.keuangan.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import id.nordeto.keuangan.KeuanganApp
import id.nordeto.keuangan.MainActivity
import id.nordeto.keuangan.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Penerima push FCM: token baru didaftarkan ke peladen, pengingat yang masuk ditampilkan di
 * kanal [PushManager.CHANNEL]; ketukannya membuka [MainActivity] dengan extra "type", "id",
 * "date" (dibaca jadi [Deeplink]).
 */
class PengingatService : FirebaseMessagingService() {

    private val container get() = (application as KeuanganApp).container

    override fun onNewToken(token: String) {
        val c = container
        // Launched on the container scope, so registering the token with the server goes on after
        // this callback returns.
        c.scope.launch { c.push.onNewToken(token, c.repository, c.deviceName) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Signed out: reminders to this phone stop until the next sign-in.
        val signedIn = container.token != null || runBlocking { container.tokenStore.current() } != null
        // A session counts when either the in-memory token or the stored one exists; the blocking
        // read of TokenStore happens only when the in-memory token is null.
        if (!signedIn) return

        val data = message.data
        // The notification payload wins over data fields; a data-only message uses data title and
        // body, and with no title at all "Pengingat" is shown.
        val title = message.notification?.title ?: data["title"] ?: "Pengingat"
        val body = message.notification?.body ?: data["body"].orEmpty()
        val type = data["type"]
        // A missing or non-numeric id becomes null, and then no extras are attached, so the tap
        // just opens the app.
        val id = data["id"]?.toIntOrNull()

        val open = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then gets the intent
            // in onNewIntent rather than a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (type != null && id != null) {
                putExtra("type", type)
                putExtra("id", id)
                data["date"]?.let { putExtra("date", it) }
            }
        }
        // One request code per item, so each notification keeps its own extras.
        val requestCode = listOf(type, id, data["date"]).hashCode()
        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the newest
        // extras.
        val tap = PendingIntent.getActivity(
            this,
            requestCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, PushManager.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Without notification permission the built notification is dropped here.
        if (!container.push.permissionGranted()) return
        // The request code doubles as the notification id, so a second push for the same type, id
        // and date replaces the one already shown.
        getSystemService(NotificationManager::class.java)?.notify(requestCode, notification)
    }
}
