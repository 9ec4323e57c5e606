/*
 * Serializable record pairing a group_id with a Long amount and a count that defaults to zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupAmount(
    @SerialName("group_id") val groupId: Int,
    val amount: Long,
    val count: Int = 0
)
