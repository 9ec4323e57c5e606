/*
 * Holds a debt payment's date, amount, account and optional note for serialization.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * accountId is written and read under the serialized key account_id, and note may be null.
 */
@Serializable
data class DebtPayPayload(val date: String, val amount: Long, @SerialName("account_id") val accountId: Int, val note: String?)
