/*
 * Serializable amount and count pair; missing fields decode as zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class UngroupedAmount(val amount: Long = 0, val count: Int = 0)
