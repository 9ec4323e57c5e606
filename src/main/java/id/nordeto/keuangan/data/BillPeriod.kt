/*
 * Holds one due date of a bill with its status, and the transaction defaults to null when absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillPeriod(
    @SerialName("due_on") val dueOn: String,
    val status: String,
    val transaction: PeriodTransaction? = null,
) {
    /**
     * Any other status, including an unknown one, counts as not open.
     */
    val open: Boolean get() = status in setOf("overdue", "due", "upcoming")
}
