package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Sent only by PortalClient; method has no default, so it must always be present.
 */
@Serializable
internal data class PortalPay(val method: String)
