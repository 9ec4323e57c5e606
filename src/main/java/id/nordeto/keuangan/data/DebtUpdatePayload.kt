/*
 * Describes a debt's updatable fields as a JSON-serializable record, with multi-word fields mapped
 * to snake_case keys such as category_id.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counterparty is the only required field; every other field is nullable.
 */
@Serializable
data class DebtUpdatePayload(
    val counterparty: String,
    val note: String?,
    @SerialName("category_id") val categoryId: Int?,
    val installments: Int?,
    @SerialName("installment_amount") val installmentAmount: Long?,
    @SerialName("first_due_on") val firstDueOn: String?,
    @SerialName("every_months") val everyMonths: Int?,
    @SerialName("due_on") val dueOn: String?,
)
