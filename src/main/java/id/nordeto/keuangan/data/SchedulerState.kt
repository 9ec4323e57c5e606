/*
 * Serializable scheduler status; absent fields decode as running true, with last_run_at and
 * delayed_since null.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchedulerState(
    val running: Boolean = true,
    @SerialName("last_run_at") val lastRunAt: String? = null,
    @SerialName("delayed_since") val delayedSince: String? = null,
)
