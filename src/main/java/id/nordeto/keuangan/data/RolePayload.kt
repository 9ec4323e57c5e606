/*
 * Serializable role: display name under key display_name, nullable description, and a permission
 * list.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RolePayload(
    @SerialName("display_name") val displayName: String,
    val description: String?,
    val permissions: List<String>,
)
