/*
 * Deletes one bill by its id through the API passed in, and returns the server's envelope as it
 * is.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.Deleted
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi

/** Deletes the bill on the server. */
internal class DeleteBillAction(
    private val bill: Bill,
) {
    suspend operator fun invoke(api: KeuanganApi): Envelope<Deleted> = api.deleteBill(bill.id)
}
