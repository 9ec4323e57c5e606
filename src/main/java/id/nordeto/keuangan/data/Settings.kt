/*
 * Serializable settings record; every field has a default, so absent keys still decode.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val name: String = "",
    val kind: String? = null,
    val address: String? = null
)
