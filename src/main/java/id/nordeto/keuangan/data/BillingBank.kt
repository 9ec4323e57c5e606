/*
 * Serializable record of four optional strings, each null unless set.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Null defaults make every field optional when decoding.
 */
@Serializable
data class BillingBank(
    val name: String? = null,
    val account: String? = null,
    val holder: String? = null,
    val whatsapp: String? = null
)
