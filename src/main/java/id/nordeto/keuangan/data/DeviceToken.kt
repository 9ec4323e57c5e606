/*
 * Wraps one token string so kotlinx.serialization encodes it as an object with a single token
 * field.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceToken(
    val token: String,
)
