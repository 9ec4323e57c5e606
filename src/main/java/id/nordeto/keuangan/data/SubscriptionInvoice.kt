/*
 * Holds one subscription invoice decoded through kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and number are required; missing keys fall back to defaults such as status "pending" and
 * months 1, and dates stay unparsed strings or null.
 */
@Serializable
data class SubscriptionInvoice(
    val id: Int,
    val number: String,
    val plan: String = "",
    @SerialName("plan_label") val planLabel: String = "",
    val months: Int = 1,
    val amount: Long = 0,
    val status: String = "pending",
    @SerialName("due_on") val dueOn: String? = null,
    @SerialName("period_starts_on") val periodStartsOn: String? = null,
    @SerialName("period_ends_on") val periodEndsOn: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
