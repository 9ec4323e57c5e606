package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Selesaikan project: account tujuan dan tanggal (opsional). */
@Serializable
data class ProjectFinishPayload(
    @SerialName("to_account_id") val toAccountId: Int? = null,
    val date: String? = null,
)
