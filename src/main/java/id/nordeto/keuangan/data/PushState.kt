/*
 * Serializable push status: not ready, zero devices, no SchedulerState by default.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PushState(
    val ready: Boolean = false,
    val devices: Int = 0,
    val scheduler: SchedulerState? = null
)
