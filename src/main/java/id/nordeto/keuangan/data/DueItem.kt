/*
 * Serializable record of one due entry; JSON names its date due_on.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit overdue and installment, which then take their defaults.
 */
@Serializable
data class DueItem(
    val source: String,
    val id: Int,
    val title: String,
    val subtitle: String,
    val direction: String,
    @SerialName("due_on") val dueOn: String,
    val amount: Long,
    val overdue: Boolean = false,
    val installment: String? = null,
)
