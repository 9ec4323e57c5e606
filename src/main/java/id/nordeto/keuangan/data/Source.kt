/*
 * Serializable source reference: type is required, and id falls back to null when absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class Source(val type: String, val id: Int? = null)
