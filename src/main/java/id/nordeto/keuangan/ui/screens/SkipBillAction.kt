/*
 * Asks the server to skip one period of a bill. Only the bill id and that period's due date are
 * sent.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPeriod
import id.nordeto.keuangan.data.DuePayload
import id.nordeto.keuangan.data.KeuanganApi

/** Marks the chosen bill period as skipped. */
internal class SkipBillAction(
    private val bill: Bill,
    private val target: BillPeriod,
) {
    suspend operator fun invoke(api: KeuanganApi) =
        api.skipBill(bill.id, DuePayload(target.dueOn))
}
