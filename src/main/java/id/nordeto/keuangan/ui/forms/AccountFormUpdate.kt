/*
 * Sends the edited account fields as an update to an existing account, by its id, and returns the
 * account from the response's data.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.AccountUpdatePayload
import id.nordeto.keuangan.data.KeuanganApi

/**
 * isActive is copied from the passed account, so this form keeps it unchanged; a blank note is
 * sent as null.
 */
internal suspend fun updateAccountResult(
    api: KeuanganApi,
    account: Account,
    owner: Int?,
    name: MutableState<String>,
    type: MutableState<String>,
    note: MutableState<String>
): Account =
    api.updateAccount(
        account.id,
        AccountUpdatePayload(
            name = name.value.trim(),
            type = type.value,
            ownerId = owner,
            note = note.value.trim().ifEmpty { null },
            isActive = account.isActive
        )
    ).data
