/*
 * Holds reminder preferences for bills, debts and agenda as a kotlinx-serialized class, mapping
 * snake_case JSON keys to fields through SerialName.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, any absent key takes its default here, and push stays null unless supplied; both
 * times are stored as plain strings, such as "08:00", without parsing.
 */
@Serializable
data class ReminderSettings(
    @SerialName("bills_enabled") val billsEnabled: Boolean = true,
    @SerialName("bills_days_before") val billsDaysBefore: Int = 1,
    @SerialName("bills_time") val billsTime: String = "08:00",
    @SerialName("debts_enabled") val debtsEnabled: Boolean = true,
    @SerialName("debts_days_before") val debtsDaysBefore: Int = 1,
    @SerialName("debts_time") val debtsTime: String = "08:00",
    @SerialName("agenda_enabled") val agendaEnabled: Boolean = true,
    val push: PushState? = null,
)
