/*
 * Serializable user-creation payload; email and phone may be null, and all other fields are
 * required.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class UserCreatePayload(
    val name: String,
    val username: String,
    val email: String?,
    val phone: String?,
    val role: String,
    val password: String,
)
