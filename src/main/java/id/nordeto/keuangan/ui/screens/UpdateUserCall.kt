/*
 * Builds an update request for an existing user that copies every profile field from the given
 * record and changes only the active flag.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.UserUpdatePayload

/**
 * A null role is sent as an empty string.
 */
internal suspend fun KeuanganApi.updateUserCall(user: ManagedUser, active: Boolean): Envelope<ManagedUser> =
    updateUser(
        user.id,
        UserUpdatePayload(
            user.name,
            user.username,
            user.email,
            user.phone,
            user.role ?: "",
            active,
        ),
    )
