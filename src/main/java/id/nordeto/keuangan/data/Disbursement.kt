/*
 * Serializable disbursement record: the JSON key account_id maps to accountId, and a missing
 * cancelled field decodes as false.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Disbursement(
    val id: Int,
    val no: String,
    val date: String,

    @SerialName("account_id")
    val accountId: Int,
    val account: String,

    val cancelled: Boolean = false,
)
