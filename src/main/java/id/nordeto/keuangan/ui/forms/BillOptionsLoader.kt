package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi

/** Ambil daftar rekening & kategori. */
internal suspend fun loadBillOptions(api: KeuanganApi): BillOptions =
    BillOptions(accounts = api.accounts().data, categories = api.categories().data)
