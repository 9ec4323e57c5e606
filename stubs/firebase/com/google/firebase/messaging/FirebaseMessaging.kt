// Stand-in for Firebase Cloud Messaging (its tokens need Google's servers): the token is made on this
// device, once per app id, and a push reaches the app only through FirebaseMessagingService's callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    private val localToken: String by lazy {
        "local-" + app.options.applicationId + "-" + UUID.randomUUID()
    }

    val token: Task<String>
        get() = Task.done(localToken)

    companion object {
        private var instance: FirebaseMessaging? = null

        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}

/** A received push: its data block and the optional notification part. */
class RemoteMessage(
    val data: Map<String, String>,
    private val notificationPart: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)

    val notification: Notification? get() = notificationPart
}

/** Base of the app's messaging service; the stand-in delivers nothing by itself. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
