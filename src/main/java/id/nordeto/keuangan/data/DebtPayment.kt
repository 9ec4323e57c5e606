package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cicilan pada hutang. */
@Serializable
data class DebtPayment(
    val id: Int,
    @SerialName("paid_on") val paidOn: String,
    val amount: Long,
    val principal: Long = 0,
    val interest: Long = 0,
    val account: String = "",
    val no: String? = null,
    val note: String? = null,
    @SerialName("recorded_by") val recordedBy: String? = null,
    val cancelled: Boolean = false,
    val cancellable: Boolean = false,
)
