/*
 * Models a recurring bill for kotlinx.serialization, mapping snake_case JSON keys to the camelCase
 * properties through @SerialName and nesting BillPeriod values for upcoming, last paid and listed
 * periods.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, name, kind, categoryId, category, amount, everyMonths, schedule or
 * startsOn is missing; every other property falls back to its default.
 */
@Serializable
data class Bill(
    val id: Int,
    val name: String,
    val kind: String,
    @SerialName("category_id") val categoryId: Int,
    val category: String,
    @SerialName("group_id") val groupId: Int? = null,
    @SerialName("account_id") val accountId: Int? = null,
    val account: String? = null,
    val amount: Long,
    @SerialName("every_months") val everyMonths: Int,
    val schedule: String,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val note: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    val next: BillPeriod? = null,
    val overdue: Int = 0,
    @SerialName("due_soon") val dueSoon: Int = 0,
    @SerialName("last_paid") val lastPaid: BillPeriod? = null,
    @SerialName("paid_count") val paidCount: Int = 0,
    @SerialName("has_history") val hasHistory: Boolean = false,
    val periods: List<BillPeriod> = emptyList(),
)
