/*
 * Turns the account form's state into a create request and returns the new account from the
 * response's data.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.AccountCreatePayload
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.ui.components.IdempotencyKey

/**
 * Name and note are trimmed and a blank note is sent as null; opening must already hold a value,
 * because !! throws on null.
 */
internal suspend fun createAccountResult(
    api: KeuanganApi,
    owner: Int?,
    key: IdempotencyKey,
    name: MutableState<String>,
    type: MutableState<String>,
    note: MutableState<String>,
    opening: MutableState<Long?>,
    openingDate: MutableState<String>
): Account =
    api.createAccount(
        AccountCreatePayload(
            name = name.value.trim(),
            type = type.value,
            ownerId = owner,
            note = note.value.trim().ifEmpty { null },
            openingBalance = opening.value!!,
            openingDate = openingDate.value
        ),
        key = key.value
    ).data
