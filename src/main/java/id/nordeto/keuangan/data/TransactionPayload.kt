/*
 * Carries one transaction's fields for kotlinx serialization, renaming the three id properties to
 * snake_case keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No parameter has a default, so the nullable ones must be passed explicitly.
 */
@Serializable
data class TransactionPayload(
    val type: String,
    val date: String,
    val amount: Long,
    @SerialName("account_id")    val accountId: Int,
    @SerialName("to_account_id") val toAccountId: Int?,
    @SerialName("category_id")   val categoryId: Int?,
    val note: String?,
)
