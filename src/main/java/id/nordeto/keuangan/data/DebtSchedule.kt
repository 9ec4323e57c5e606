package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Debt repayment schedule. */
@Serializable
data class DebtSchedule(
    val installments: Int,
    @SerialName("installment_amount") val installmentAmount: Long,
    @SerialName("first_due_on") val firstDueOn: String,
    @SerialName("every_months") val everyMonths: Int,
    val label: String,
)
