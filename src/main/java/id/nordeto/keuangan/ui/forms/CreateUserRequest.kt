/*
 * Sends a new-user request built from the current values of Compose form state and returns the
 * created user taken from the response's `data` field. Each state is read once when the call runs.
 * It is a suspend function, so it must be called from a coroutine.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.UserCreatePayload

/**
 * Name and username are trimmed, and username is also lowercased, so " Budi " becomes "budi". Role
 * and password go through unchanged, so spaces around a password are kept.
 */
internal suspend fun createUserRequest(
    api: KeuanganApi,
    name: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    role: MutableState<String>,
    password: MutableState<String>,
): ManagedUser =
    api.createUser(
        UserCreatePayload(
            name = name.value.trim(),
            username = username.value.trim().lowercase(),
            // Blank optional contact fields are sent as null.
            email = email.value.trim().takeIf { it.isNotEmpty() },
            phone = phone.value.trim().takeIf { it.isNotEmpty() },
            role = role.value,
            password = password.value,
        ),
    ).data
