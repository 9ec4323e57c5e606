/*
 * Holds one account record that kotlinx.serialization maps to and from JSON, with snake_case keys
 * bound to camelCase properties through SerialName.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and type are required; any other key missing from the input takes the default
 * shown, such as a zero balance and isActive true.
 */
@Serializable
data class Account(
    val id: Int,
    val name: String,
    val type: String,
    @SerialName("owner_id") val ownerId: Int? = null,
    val owner: String? = null,
    val balance: Long = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    val note: String? = null,
    @SerialName("transactions_count") val transactionsCount: Int = 0,
    val usable: Boolean = false,
    @SerialName("opening_balance") val openingBalance: Long = 0,
)
