package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Settings
import id.nordeto.keuangan.data.SettingsPayload

/**
 * Saves the identity form.
 */
internal suspend fun saveIdentity(
    api: KeuanganApi,
    kind: String,
    name: MutableState<String>,
    address: MutableState<String>,
): Envelope<Settings> {
    // An empty address (after trimming) is sent as null.
    val body = SettingsPayload(
        name.value.trim(),
        kind,
        address.value.trim().ifEmpty { null },
    )
    // The name is trimmed too; the envelope is returned as is, leaving success and error reporting
    // to the caller.
    return api.updateSettings(body)
}
