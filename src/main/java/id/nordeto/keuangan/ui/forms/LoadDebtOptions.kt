package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi

/** Fetches the account and category lists the debt form needs. */
internal suspend fun loadDebtOptions(api: KeuanganApi): DebtOptions = DebtOptions(
    accounts = api.accounts().data,
    categories = api.categories().data,
)
