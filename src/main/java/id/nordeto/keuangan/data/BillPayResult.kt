/*
 * Serializable pairing of a Bill and a Transaction as one JSON object.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class BillPayResult(
    val bill: Bill,
    val transaction: Transaction,
)
