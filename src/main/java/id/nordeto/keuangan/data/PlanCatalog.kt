/*
 * Serializable list of plans with trial settings read from snake_case keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing trial_days value defaults to 30.
 */
@Serializable
data class PlanCatalog(
    val plans: List<Plan> = emptyList(),
    @SerialName("trial_days") val trialDays: Int = 30,
    @SerialName("trial_plan") val trialPlan: String = "",
)
