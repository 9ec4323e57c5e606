package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi

/** Memuat tagihan ([billId]) lalu daftar akun. */
internal suspend fun KeuanganApi.loadBillPay(billId: Int): BillPayData =
    BillPayData(
        bill = bill(billId).data,
        accounts = accounts().data,
    )
