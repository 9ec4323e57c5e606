/*
 * Wraps one template string, which kotlinx.serialization encodes under the key template.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplatePayload(val template: String)
