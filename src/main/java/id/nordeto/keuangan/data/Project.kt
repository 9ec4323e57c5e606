/*
 * Holds one project, decoded from JSON with snake_case keys mapped by SerialName, plus money
 * totals and its transactions; only id, name and accountId must be present, and missing keys take
 * the defaults shown.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: Int,
    val name: String,
    val client: String? = null,
    val note: String? = null,
    val status: String = "aktif",
    @SerialName("started_on") val startedOn: String = "",
    @SerialName("finished_on") val finishedOn: String? = null,
    @SerialName("account_id") val accountId: Int,
    val account: String = "",
    val balance: Long = 0,
    val funded: Long = 0,
    val withdrawn: Long = 0,
    val income: Long = 0,
    val expense: Long = 0,
    val profit: Long = 0,
    @SerialName("transactions_count") val transactionsCount: Int = 0,
    val transactions: List<Transaction> = emptyList(),
) {
    /**
     * True only for an exact, case-sensitive match with "aktif", the default status, so a project
     * decoded without a status counts as active.
     */
    val active get() = status == "aktif"
}
