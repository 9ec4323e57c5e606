/*
 * Models an invoice decoded by kotlinx.serialization; fields other than id and number have
 * defaults, so JSON lacking them still decodes.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Bank accounts stay raw JSON maps whose keys are not fixed here.
 */
@Serializable
data class PortalInvoiceDetail(
    @SerialName("id") val id: Int,
    val number: String,
    val status: String = "belum_bayar",
    val total: Long = 0,
    val payable: Boolean = false,
    val gateway: PortalGateway = PortalGateway(),
    @SerialName("bank_accounts") val bankAccounts: List<Map<String, JsonElement>> = emptyList(),
)
