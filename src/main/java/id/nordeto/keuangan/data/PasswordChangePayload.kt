/*
 * Request body for changing one's own password: the current one, the new one and its confirmation,
 * in snake_case keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangePayload(
    @SerialName("current_password") val current: String,
    @SerialName("password") val next: String,
    @SerialName("password_confirmation") val confirm: String,
)
