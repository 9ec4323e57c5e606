/*
 * Serializable record pairing from and to strings with their list of calendar items.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarRange(
    val from: String,
    val to: String,
    val items: List<CalendarItem>
)
