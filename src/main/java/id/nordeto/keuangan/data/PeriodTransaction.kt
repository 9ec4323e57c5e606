/*
 * Holds one serializable transaction record with a number, date string, whole-number amount and
 * account.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PeriodTransaction(
    val id: Int,
    val no: String,
    val date: String,
    val amount: Long,
    val account: String
)
