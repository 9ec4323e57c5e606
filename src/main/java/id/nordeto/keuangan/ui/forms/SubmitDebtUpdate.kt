package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.data.DebtUpdatePayload
import id.nordeto.keuangan.data.KeuanganApi

/** Applies [update] to [debt] and returns the debt as the server now has it. */
internal suspend fun submitDebtUpdate(api: KeuanganApi, debt: Debt, update: DebtUpdatePayload): Debt =
    api.updateDebt(debt.id, update).data
