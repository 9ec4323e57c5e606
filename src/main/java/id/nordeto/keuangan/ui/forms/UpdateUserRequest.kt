/*
 * Sends an edit of an existing user, addressed by that user's id, with values taken from form
 * state. It returns the updated user from the response's `data` field. Unlike creation, no
 * password is sent.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.UserUpdatePayload

/**
 * `isActive` is copied from the passed `user`, not from the form, so its active flag is sent as
 * that object holds it. Username is trimmed and lowercased as on creation, so " Ani.S " becomes
 * "ani.s".
 */
internal suspend fun updateUserRequest(
    api: KeuanganApi,
    user: ManagedUser,
    name: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    role: MutableState<String>,
): ManagedUser =
    api.updateUser(
        id = user.id,
        body = UserUpdatePayload(
            name = name.value.trim(),
            username = username.value.trim().lowercase(),
            // Blank optional contact fields are sent as null.
            email = email.value.trim().takeIf { it.isNotEmpty() },
            phone = phone.value.trim().takeIf { it.isNotEmpty() },
            role = role.value,
            isActive = user.isActive,
        ),
    ).data
