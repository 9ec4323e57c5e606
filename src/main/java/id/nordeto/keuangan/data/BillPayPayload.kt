/*
 * Serializable bill-payment data; its dueOn and accountId fields map to the JSON keys due_on and
 * account_id.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillPayPayload(
    @SerialName("due_on") val dueOn: String,
    val date: String,
    val amount: Long,
    @SerialName("account_id") val accountId: Int,
    val note: String?,
)
