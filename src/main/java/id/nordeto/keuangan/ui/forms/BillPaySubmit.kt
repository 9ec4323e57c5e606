package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPayPayload
import id.nordeto.keuangan.data.BillPayResult
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.ui.components.IdempotencyKey

/** Membayar tagihan lewat [KeuanganApi.payBill] dengan kunci idempotensi. */
internal suspend fun KeuanganApi.submitBillPay(
    bill: Bill,
    payload: BillPayPayload,
    key: IdempotencyKey,
): Envelope<BillPayResult> = payBill(bill.id, payload, key.value)
