package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One budget line per category, planned against actual.
 * [planned] may be absent, so it is nullable.
 *
 *   { category_id, category, group_id, planned, actual }
 */
@Serializable
data class BudgetLine(
    @SerialName("category_id") val categoryId: Int,
    val category: String,
    @SerialName("group_id") val groupId: Int? = null,
    val planned: Long? = null,
    val actual: Long = 0,
)
