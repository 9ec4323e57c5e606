/*
 * Pairs a key with a label; both are required when decoding from JSON.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalLimit(
    val key: String,
    val label: String,
)
