/*
 * Serializable income and expense totals for a from-to span, both zero unless given.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class Previous(
    val from: String, val to: String,
    val income: Long = 0, val expense: Long = 0
)
