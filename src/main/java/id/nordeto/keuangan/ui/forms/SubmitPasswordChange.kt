/*
 * Builds a payload from the current, new and confirmation values at call time and sends it through
 * updatePassword, with no local check that new and confirmation match.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.PasswordChangePayload
import id.nordeto.keuangan.data.Updated

internal suspend fun submitPasswordChange(
    api: KeuanganApi,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
): Envelope<Updated> = api.updatePassword(PasswordChangePayload(current.value, next.value, confirm.value))
