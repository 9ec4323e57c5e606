/*
 * Serializable counts for a push send; each count defaults to zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PushResult(
    val recipients: Int = 0,
    val delivered: Int = 0,
    val failed: Int = 0
)
