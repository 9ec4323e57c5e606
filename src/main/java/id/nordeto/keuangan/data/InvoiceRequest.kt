/*
 * Serializable pair of a plan string and a month count.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceRequest(val plan: String, val months: Int)
