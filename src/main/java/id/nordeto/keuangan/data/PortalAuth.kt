package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * File-private; both fields lack defaults, so decoding fails if either is missing.
 */
@Serializable
private data class PortalAuth(val product: String, val code: String)
