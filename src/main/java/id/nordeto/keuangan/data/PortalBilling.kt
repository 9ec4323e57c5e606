package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Snapshot tagihan dari portal: layanan yang aktif beserta daftar invoice-nya.
 */
@Serializable
data class PortalBilling(
    val service: PortalService = PortalService(),
    val invoices: List<PortalInvoice> = emptyList(),
)
