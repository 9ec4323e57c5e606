/*
 * Holds one period's financial summary as a serializable model: totals, breakdowns by category,
 * group and holder, recent transactions, and optional previous and budget data.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails only when period is missing; any other absent key takes its zero, empty or null
 * default, and SerialName maps snake_case keys onto these properties.
 */
@Serializable
data class Summary(
    val period: Period,
    @SerialName("balance_total") val balanceTotal: Long = 0L,
    val income: Long = 0L,
    val expense: Long = 0L,
    val saved: Long = 0L,
    val financing: Financing = Financing(),
    @SerialName("income_by_category") val incomeByCategory: List<AmountRow> = emptyList(),
    @SerialName("expense_by_group") val expenseByGroup: List<GroupAmount> = emptyList(),
    @SerialName("expense_ungrouped") val expenseUngrouped: UngroupedAmount = UngroupedAmount(),
    @SerialName("expense_by_category") val expenseByCategory: List<AmountRow> = emptyList(),
    val previous: Previous? = null,
    val budget: BudgetPlan? = null,
    val recent: List<Transaction> = emptyList(),
    @SerialName("expense_by_holder") val expenseByHolder: List<HolderAmount> = emptyList(),
    val distributions: List<Distribution> = emptyList(),
)
