package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** An invoice in the portal's billing summary; [payable] is false once paid or cancelled. */
@Serializable
data class PortalInvoice(
    val id: Int,
    val number: String = "",
    val status: String = "belum_bayar",
    val total: Long = 0,
    val payable: Boolean = false,
)
