/*
 * Holds the fields for updating an account. It has an is_active flag in place of an opening
 * balance and date.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountUpdatePayload(
    val name: String,
    val type: String,
    @SerialName("owner_id") val ownerId: Int?,
    val note: String?,
    @SerialName("is_active") val isActive: Boolean,
)
