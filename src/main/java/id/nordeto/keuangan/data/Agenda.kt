/*
 * Models one agenda entry read from or written as JSON, with snake_case keys mapped to camelCase
 * properties.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title and startsOn have no default, so decoding fails without them; other absent keys
 * take their defaults, so repeat becomes none and reminders an empty list.
 */
@Serializable
data class Agenda(
    val id: Int,
    val title: String,
    val note: String? = null,
    @SerialName("starts_on")  val startsOn: String,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("all_day")    val allDay: Boolean = false,
    val repeat: String = "none",
    @SerialName("repeat_until")  val repeatUntil: String? = null,
    @SerialName("repeat_label")  val repeatLabel: String = "",
    @SerialName("next_on")       val nextOn: String? = null,
    val shared: Boolean = false,
    val reminders: List<Int> = emptyList(),
    @SerialName("created_by") val createdBy: String? = null,
    val mine: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false,
)
