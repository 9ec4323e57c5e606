/*
 * Serializable record pairing an integer id with a boolean deleted flag.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class Deleted(val id: Int, val deleted: Boolean)
