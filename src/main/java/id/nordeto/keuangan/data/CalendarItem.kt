/*
 * Holds one serializable calendar entry and derives kind and status flags from its plain strings,
 * so callers never compare those strings themselves.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Satu item kalender: agenda (kind = "agenda") atau item lain yang memakai
 * status ("paid", "skipped", "closed", "done", "overdue").
 */
@Serializable
data class CalendarItem(
    val kind: String,
    val id: Int,
    val date: String,
    val time: String? = null,
    val title: String,
    val subtitle: String? = null,
    val shared: Boolean = false,
    val repeat: String = "none",
    val reminders: List<Int> = emptyList(),
    val mine: Boolean = false,
    val direction: String? = null,
    val amount: Long = 0,
    val status: String? = null,
    val installment: String? = null,
    @SerialName("done_by") val doneBy: String? = null,
    @SerialName("done_at") val doneAt: String? = null,
) {
    val isAgenda get() = kind == "agenda"
    /**
     * True for four of the listed statuses on any kind; "overdue" or a null status gives false.
     */
    val settled get() = status in setOf("paid", "skipped", "closed", "done")
    /**
     * A non-agenda item with status "done" is settled but not done.
     */
    val done get() = isAgenda && status == "done"
    /**
     * Checks only the status, whatever the kind.
     */
    val overdue get() = status == "overdue"
}
