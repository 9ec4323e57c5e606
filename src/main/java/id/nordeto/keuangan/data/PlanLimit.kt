/*
 * Serializable plan caps for users and accounts; each is nullable and defaults to null when
 * missing.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanLimit(val users: Int? = null, val accounts: Int? = null)
