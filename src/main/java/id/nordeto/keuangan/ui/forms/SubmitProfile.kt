/*
 * Normalizes the profile form, sends it to updateProfile and returns the updated current user
 * envelope.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ProfilePayload
import java.util.Locale

/**
 * Every field is trimmed, and username is also lowercased with Locale.ROOT, so " Ana.B " becomes
 * "ana.b" on any device; a blank email or phone becomes null.
 */
internal suspend fun submitProfile(
    api: KeuanganApi,
    name: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
): Envelope<CurrentUser> = api.updateProfile(
    ProfilePayload(
        name = name.value.trim(),
        username = username.value.trim().lowercase(Locale.ROOT),
        email = email.value.trim().ifEmpty { null },
        phone = phone.value.trim().ifEmpty { null },
    ),
)
