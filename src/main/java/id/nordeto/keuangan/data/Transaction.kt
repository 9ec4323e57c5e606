package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Satu transaksi.
 */
@Serializable
data class Transaction(
    val id: Int,
    val no: String,
    val date: String,
    val type: String,
    val amount: Long,
    @SerialName("account_id") val accountId: Int,
    val account: String,
    @SerialName("holder_id") val holderId: Int? = null,
    val holder: String? = null,
    @SerialName("to_account_id") val toAccountId: Int? = null,
    @SerialName("to_account") val toAccount: String? = null,
    @SerialName("to_holder_id") val toHolderId: Int? = null,
    @SerialName("to_holder") val toHolder: String? = null,
    @SerialName("category_id") val categoryId: Int? = null,
    val category: String? = null,
    @SerialName("group_id") val groupId: Int? = null,
    val note: String? = null,
    val system: Boolean = false,
    val financing: Boolean = false,
    val source: Source? = null,
    @SerialName("recorded_by") val recordedBy: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val cancelled: Boolean = false,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("cancelled_by") val cancelledBy: String? = null,
    val cancellable: Boolean = false,
)
