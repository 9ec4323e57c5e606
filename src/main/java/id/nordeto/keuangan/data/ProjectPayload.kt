/*
 * Holds project data for kotlinx.serialization, mapping startedOn and the fund fields to
 * snake_case JSON keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two fund fields default to null; the other four must always be passed, though three may be
 * null.
 */
@Serializable
data class ProjectPayload(
    val name: String,
    val client: String?,
    val note: String?,
    @SerialName("started_on") val startedOn: String?,
    @SerialName("fund_amount") val fundAmount: Long? = null,
    @SerialName("fund_account_id") val fundAccountId: Int? = null,
)
