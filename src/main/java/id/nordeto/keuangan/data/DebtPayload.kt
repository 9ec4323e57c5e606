/*
 * Holds one debt record as a kotlinx.serialization payload whose optional fields are nullable and
 * whose multi-word properties map to snake_case JSON keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the wire name, so renaming an annotated property such as categoryId keeps the
 * JSON unchanged, while renaming an unannotated one such as total changes its key.
 */
@Serializable
data class DebtPayload(
    val kind: String,
    val mode: String,
    val counterparty: String,
    val note: String?,
    val total: Long,
    val principal: Long?,
    @SerialName("category_id") val categoryId: Int?,
    @SerialName("started_on") val startedOn: String,
    @SerialName("record_cash") val recordCash: Boolean,
    @SerialName("account_id") val accountId: Int?,
    val installments: Int?,
    @SerialName("installment_amount") val installmentAmount: Long?,
    @SerialName("first_due_on") val firstDueOn: String?,
    @SerialName("every_months") val everyMonths: Int?,
    @SerialName("due_on") val dueOn: String?,
)
