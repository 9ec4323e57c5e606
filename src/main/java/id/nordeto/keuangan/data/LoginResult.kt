package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Data login: token + objek user.
 */
@Serializable
data class LoginResult(
    val token: String,
    val user: CurrentUser,
)
