/*
 * Serializable totals per transaction kind with a count; any missing key decodes as zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Income is read from the key "in", which is a Kotlin keyword and cannot be a property name.
 */
@Serializable
data class TransactionSummary(
    @SerialName("in") val income: Long = 0,
    val out: Long = 0,
    val transfer: Long = 0,
    val count: Int = 0,
)
