/*
 * Carries edited user fields for JSON encoding, with nullable email and phone and isActive sent as
 * is_active.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserUpdatePayload(
    val name: String,
    val username: String,
    val email: String?,
    val phone: String?,
    val role: String,
    @SerialName("is_active") val isActive: Boolean,
)
