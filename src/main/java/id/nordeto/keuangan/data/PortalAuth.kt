package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Sent only by PortalClient; both fields lack defaults, so decoding fails if either is missing.
 */
@Serializable
internal data class PortalAuth(val product: String, val code: String)
