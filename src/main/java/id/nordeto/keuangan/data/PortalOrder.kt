package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Sent only by PortalClient; plan and cycle have no defaults, so both are required.
 */
@Serializable
internal data class PortalOrder(val plan: String, val cycle: String)
