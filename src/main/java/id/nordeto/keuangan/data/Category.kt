/*
 * Holds one category decoded from JSON, mapping snake_case keys onto these properties.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    @SerialName("id") val id: Int,
    val name: String,
    val kind: String,
    @SerialName("group_id") val groupId: Int? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("transactions_count") val transactionsCount: Int = 0,
)
