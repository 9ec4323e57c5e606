package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Loan principal that came in and went out in the period, kept apart from income and expense. */
@Serializable
data class Financing(
    @SerialName("in") val inflow: Long = 0,
    @SerialName("out") val outflow: Long = 0,
)
