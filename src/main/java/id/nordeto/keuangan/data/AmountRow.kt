/*
 * Serializable named amount; a missing count decodes as 0 and a missing group_id as null.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AmountRow(val id: Int, val name: String, val amount: Long, val count: Int = 0, @SerialName("group_id") val groupId: Int? = null)
