/*
 * Request body carrying a single password field.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordPayload(val password: String)
