/*
 * Serializable payload whose date field may be omitted on decoding, defaulting to null.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class CancelPayload(val date: String? = null)
