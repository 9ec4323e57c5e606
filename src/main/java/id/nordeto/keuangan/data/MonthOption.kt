/*
 * Serializable month count paired with a free count, zero when absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class MonthOption(val months: Int, val free: Int = 0)
