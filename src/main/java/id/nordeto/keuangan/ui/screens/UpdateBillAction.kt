package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.KeuanganApi

/** Sends the bill update built by billUpdate(bill, false). */
internal class UpdateBillAction(
    private val bill: Bill,
) {
    suspend operator fun invoke(api: KeuanganApi) =
        api.updateBill(bill.id, billUpdate(bill, false))
}
