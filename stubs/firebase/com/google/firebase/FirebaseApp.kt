// Stand-in for the Firebase client's app registry: only the members the app calls (see README, stubs/).
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val projectId: String?,
    val applicationId: String,
    val apiKey: String,
    val gcmSenderId: String?,
) {
    class Builder {
        private var projectId: String? = null
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var gcmSenderId: String? = null

        fun setProjectId(value: String) = apply { projectId = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }

        /**
         * The stub only checks that the application id and API key were set, so an empty or blank
         * application id is accepted here, whereas the real builder throws IllegalStateException
         * for one.
         */
        fun build(): FirebaseOptions = FirebaseOptions(
            projectId,
            requireNotNull(applicationId) { "ApplicationId must be set." },
            requireNotNull(apiKey) { "ApiKey must be set." },
            gcmSenderId,
        )
    }
}

/** One app per name for the life of the process, as with the real client. */
class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = mutableMapOf<String, FirebaseApp>()

        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> = apps.values.toList()

        @Synchronized
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
            return FirebaseApp(DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        @Synchronized
        fun getInstance(): FirebaseApp = apps[DEFAULT_APP_NAME]
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
