/*
 * Serializable counts of users, accounts and transactions; each defaults to zero when missing.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanUsage(
    val users: Int = 0,
    val accounts: Int = 0,
    val transactions: Int = 0,
)
