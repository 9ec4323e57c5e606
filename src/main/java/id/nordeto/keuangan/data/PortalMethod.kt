/*
 * Serializable method record: code and name are required, while missing customer_fee or pay_amount
 * keys decode as 0.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalMethod(
    val code: String,
    val name: String,
    @SerialName("customer_fee") val customerFee: Long = 0,
    @SerialName("pay_amount") val payAmount: Long = 0,
)
