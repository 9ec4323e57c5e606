package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * The planned budget for one month:
 *   { month, planned }
 */
@Serializable
data class BudgetPlan(
    val month: String,
    val planned: Long = 0,
)
