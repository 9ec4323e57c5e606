package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A payment started through the portal's gateway: a VA number or a payment page. */
@Serializable
data class PortalPayment(
    @SerialName("method_name") val methodName: String,
    @SerialName("va_number") val vaNumber: String? = null,
    @SerialName("payment_url") val paymentUrl: String? = null,
    val amount: Long = 0,
    val fee: Long = 0,
)
