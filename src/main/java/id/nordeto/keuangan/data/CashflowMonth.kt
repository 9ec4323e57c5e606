/*
 * Holds one month's cash totals decoded from JSON; any amount the JSON omits becomes zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CashflowMonth(
    val month: String,
    val income: Long = 0,
    val expense: Long = 0,
    val saved: Long = 0,
    @SerialName("financing_in") val financingIn: Long = 0,
    @SerialName("financing_out") val financingOut: Long = 0,
)
