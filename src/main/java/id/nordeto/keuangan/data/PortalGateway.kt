package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** Status pembayaran portal. */
@Serializable
data class PortalGateway(
    val enabled: Boolean = false,
    val methods: List<PortalMethod> = emptyList(),
    /** Tagihan portal yang sedang menunggu pembayaran. */
    val pending: PortalPayment? = null,
)
