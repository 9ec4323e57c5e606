/*
 * Serializable push settings that stay disabled, with no Android FirebaseClient, unless given.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PushConfig(
    val enabled: Boolean = false,
    val android: FirebaseClient? = null
)
