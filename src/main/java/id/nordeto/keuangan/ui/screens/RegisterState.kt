/*
 * Holds the Compose-observable fields of a two-step registration form and validates them whenever
 * next is called. Step-1 fields are rechecked on every call, and any step-1 failure returns the
 * user to step 1. Step-2 checks stop at the first error. A request is sent through the session
 * only after every check passes, and server errors come back into the same FieldErrors.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.RegisterRequest
import id.nordeto.keuangan.ui.SessionViewModel
import id.nordeto.keuangan.ui.forms.FieldErrors

internal class RegisterState {
    /**
     * Starts at 1. A clean first pass moves it to 2, and it returns to 1 through back or a
     * matching server error.
     */
    var step by mutableIntStateOf(1)

    var organization by mutableStateOf("")
    var name by mutableStateOf("")

    var phone by mutableStateOf("")
    var email by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmation by mutableStateOf("")
    var agree by mutableStateOf(false)

    fun next(errors: FieldErrors, session: SessionViewModel, container: AppContainer) {
        // Clearing first keeps stale messages from an earlier attempt off the form.
        errors.clear()

        if (organization.trim().length < 3) {
            return back(errors, "organization", "Isi nama keluarganya (paling sedikit 3 huruf).")
        }
        if (name.isBlank()) return back(errors, "name", "Isi nama Anda.")

        // On step 1, passing the checks only advances the step. Nothing is sent until next runs
        // again on step 2.
        if (step == 1) {
            step = 2
            return
        }

        if (email.isBlank()) {
            errors.reject("email", "Isi email Anda.")
            return
        }
        // For example, "budi.s" passes, while "Budi" fails on the capital letter and "ab" fails on
        // length.
        if (!username.matches("^[a-z0-9._-]{3,50}$".toRegex())) {
            errors.reject("username", "3–50 karakter: huruf kecil, angka, titik, garis bawah, atau tanda hubung.")
            return
        }
        if (password.length < 10) {
            errors.reject("password", "Kata sandi paling sedikit 10 karakter.")
            return
        }
        if (confirmation != password) {
            errors.reject("password_confirmation", "Belum sama dengan kata sandi di atas.")
            return
        }
        if (!agree) {
            errors.reject("agree", "Setujui Syarat layanan dan Kebijakan privasi untuk melanjutkan.")
            return
        }

        // The organization type and the accepted-terms flag are fixed, since agree was already
        // required above.
        session.register(
            RegisterRequest(
                organizationName = organization.trim(),
                organizationType = "rumah_tangga",
                name = name.trim(),
                username = username,
                email = email.trim(),
                phone = phone.trim().takeIf { it.isNotEmpty() },
                password = password,
                passwordConfirmation = confirmation,
                acceptedTerms = true,
                deviceName = container.deviceName,
            ),
        ) {
            errors.fromServer(it)

            // Server errors on first-step fields send the user back to step 1.
            val dariLangkahSatu = errors.fields.keys.any { field -> field in LANGKAH_1 }
            // Errors only on step-2 fields leave the step where it is.
            if (dariLangkahSatu) step = 1
        }
    }

    private fun back(errors: FieldErrors, field: String, pesan: String) {
        // Only step-1 fields are rejected through here, so their error shows on the screen that
        // holds them.
        step = 1
        errors.reject(field, pesan)
    }
}
