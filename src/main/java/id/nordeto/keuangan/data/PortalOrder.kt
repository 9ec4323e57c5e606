package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; plan and cycle have no defaults, so both are required.
 */
@Serializable
private data class PortalOrder(val plan: String, val cycle: String)
