package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Portal subscription state: plan, status, end of the current period and
 * whether it is a trial.
 */
@Serializable
data class PortalService(
    val plan: String? = null,
    @SerialName("plan_code") val planCode: String? = null,
    val status: String = "",
    @SerialName("period_end") val periodEnd: String? = null,
    val trial: Boolean = false,
)
