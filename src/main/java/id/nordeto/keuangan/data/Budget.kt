/*
 * Models one month's budget as a serializable data class whose snake_case JSON keys map to
 * camelCase totals, with a derived flag for budgets that have nothing planned.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Budget(
    val month: String,
    val lines: List<BudgetLine> = emptyList(),
    @SerialName("savings_target") val savingsTarget: Long? = null,
    @SerialName("savings_actual") val savingsActual: Long = 0,
    val income: Long = 0,
    @SerialName("planned_total") val plannedTotal: Long = 0,
    @SerialName("actual_total") val actualTotal: Long = 0,
) {
    /**
     * True with zero planned total and no savings target, even if lines, income or actual amounts
     * are nonzero.
     */
    val empty: Boolean get() = plannedTotal == 0L && savingsTarget == null
}
