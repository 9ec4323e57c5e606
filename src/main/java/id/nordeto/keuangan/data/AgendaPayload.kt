/*
 * Serializable agenda entry; startsOn, startTime and repeatUntil use snake_case JSON keys, and the
 * note, start time and repeat end may be null.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgendaPayload(
    val title: String,
    val note: String?,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("start_time") val startTime: String?,
    val repeat: String,
    @SerialName("repeat_until") val repeatUntil: String?,
    val shared: Boolean,
    val reminders: List<Int>,
)
