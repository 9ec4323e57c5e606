/*
 * Serializable wrapper for a single date, named due_on in JSON.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DuePayload(
    @SerialName("due_on") val dueOn: String,
)
