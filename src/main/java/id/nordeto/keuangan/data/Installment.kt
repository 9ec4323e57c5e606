/*
 * Serializable installment record; its due date maps to the JSON field due_on.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Installment(
    val no: Int,
    @SerialName("due_on") val dueOn: String,
    val amount: Long,
    val paid: Long,
    val status: String,
)
