/*
 * Serializable due entry requiring due_on and amount; missing fields decode as null, false or
 * zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NextDue(
    val no: Int? = null,
    val of: Int? = null,
    @SerialName("due_on") val dueOn: String,
    val amount: Long,
    val overdue: Boolean = false,
    @SerialName("overdue_count") val overdueCount: Int = 0
)
