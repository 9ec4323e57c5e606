/*
 * Serializable profile record in which email and phone may be null but the other fields may not.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePayload(
    val name: String,
    val username: String,
    val email: String?,
    val phone: String?
)
