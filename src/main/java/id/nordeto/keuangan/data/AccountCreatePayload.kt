/*
 * Holds the fields for creating an account, serialized by kotlinx.serialization. Owner, opening
 * balance and opening date use snake_case keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ownerId and note may be null.
 */
@Serializable
data class AccountCreatePayload(
    val name: String,
    val type: String,
    @SerialName("owner_id") val ownerId: Int?,
    val note: String?,
    @SerialName("opening_balance") val openingBalance: Long,
    @SerialName("opening_date") val openingDate: String,
)
