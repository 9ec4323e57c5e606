package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPayload
import id.nordeto.keuangan.data.BillUpdatePayload
import id.nordeto.keuangan.data.KeuanganApi

/** Ubah tagihan yang ada, status aktifnya dipertahankan. */
internal suspend fun updateBillResult(api: KeuanganApi, payload: BillPayload, existing: Bill): Bill =
    api.updateBill(
        existing.id,
        BillUpdatePayload(
            payload.name, payload.kind, payload.categoryId, payload.accountId,
            payload.amount, payload.everyMonths, payload.startsOn,
            payload.endsOn, payload.note, existing.isActive,
        ),
    ).data
