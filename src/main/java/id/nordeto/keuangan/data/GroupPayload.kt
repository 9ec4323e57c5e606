/*
 * Group fields encoded with kotlinx.serialization, where isActive uses the key is_active and
 * defaults to true.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupPayload(
    val name: String,
    val description: String?,
    @SerialName("is_active") val isActive: Boolean = true,
)
