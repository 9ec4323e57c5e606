/*
 * Describes a recurring bill as a serializable record with snake_case JSON keys for its multiword
 * fields.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account, end date and note may be null, and both dates are kept as unparsed strings.
 */
@Serializable
data class BillPayload(
    val name: String,
    val kind: String,
    @SerialName("category_id") val categoryId: Int,
    @SerialName("account_id") val accountId: Int?,
    val amount: Long,
    @SerialName("every_months") val everyMonths: Int,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String?,
    val note: String?,
)
