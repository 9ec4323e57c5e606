package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.data.DebtPayload
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.ui.components.IdempotencyKey

/** Creates a debt, sending [key] as its idempotency key. */
internal suspend fun submitNewDebt(api: KeuanganApi, payload: DebtPayload, key: IdempotencyKey): Debt =
    api.createDebt(payload, key.value).data
