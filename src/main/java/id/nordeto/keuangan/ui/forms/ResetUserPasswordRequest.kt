/*
 * Sends the password text, read at call time, as the new password for the given user's id, and
 * returns the API's Envelope<Updated> to the suspending caller.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.PasswordPayload
import id.nordeto.keuangan.data.Updated

internal suspend fun resetUserPasswordRequest(
    api: KeuanganApi,
    user: ManagedUser,
    password: MutableState<String>,
): Envelope<Updated> = api.resetUserPassword(user.id, PasswordPayload(password.value))
