package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; method has no default, so it must always be present.
 */
@Serializable
private data class PortalPay(val method: String)
