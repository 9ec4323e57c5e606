package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPayload
import id.nordeto.keuangan.data.KeuanganApi

/** Simpan tagihan baru. */
internal suspend fun createBillResult(api: KeuanganApi, payload: BillPayload): Bill =
    api.createBill(payload).data
