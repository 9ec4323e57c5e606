/*
 * Serializable update flag; a missing field decodes as true.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class Updated(val updated: Boolean = true)
