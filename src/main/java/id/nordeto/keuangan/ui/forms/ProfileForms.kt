/*
 * Two sheet forms for the signed-in user: one edits name, username, email and phone, the other
 * changes the password. Both keep each field in Compose state, and every field edit calls
 * errors.touch with that field's key. A local submit() clears errors and rejects the first failing
 * check. Otherwise it sets busy, launches the repository call on the composition scope, sends a
 * failure to errors.fromServer and clears busy afterwards. FormHost draws the sheet, runs submit()
 * from its button and shows errors.general above the fields.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.theme.Kp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Ubah profil sendiri: nama, nama pengguna, email, nomor HP. Tetap bisa dipakai saat langganan
 * berakhir (server mengizinkan profil). [onSaved] menerima data pengguna yang baru.
 */
@Composable
fun ProfileForm(
    container: AppContainer,
    user: CurrentUser,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    onSaved: (CurrentUser) -> Unit = {},
) {
    // Coroutines launched from this scope are cancelled when the form leaves composition, so a
    // save still in flight stops with it.
    val scope = rememberCoroutineScope()
    // The initial values come from user only on first composition, so a later user argument does
    // not reset what was typed. Saveable state keeps the edits across activity recreation.
    val name = rememberSaveable { mutableStateOf(user.name) }
    val username = rememberSaveable { mutableStateOf(user.username) }
    // A null email or phone is edited as an empty string.
    val email = rememberSaveable { mutableStateOf(user.email.orEmpty()) }
    val phone = rememberSaveable { mutableStateOf(user.phone.orEmpty()) }
    // Plain remember, so busy starts false again after recreation.
    val busy = remember { mutableStateOf(false) }
    // These keys are the ones that reject, touch and of use for the four fields below.
    val errors = rememberFieldErrors("name", "username", "email", "phone")

    fun submit() {
        errors.clear()
        when {
            name.value.isBlank() -> { errors.reject("name", "Isi nama Anda."); return }
            // Only the first failing check is reported. The length counts the trimmed value, so
            // "ab " counts as 2 characters and is rejected. Email and phone get no local check
            // here.
            username.value.trim().length < 3 -> { errors.reject("username", "Nama pengguna minimal 3 karakter."); return }
        }
        busy.value = true
        // On success the response's data reaches onSaved before onDone closes the sheet with the
        // message.
        scope.launch {
            container.repository.call { submitProfile(this, name, username, email, phone) }
                .onSuccess { onSaved(it.data); onDone("Profil tersimpan.") }
                .onFailure { errors.fromServer(it) }
            // Runs after either outcome, so the button is usable again after a server error.
            busy.value = false
        }
    }

    FormHost(
        title = "Ubah profil",
        onDismiss = onDismiss,
        onSubmit = { submit() },
        busy = busy.value,
        error = errors.general,
        submitLabel = "Simpan profil",
    ) {
        OrgField(
            "Nama",
            value = name.value,
            onValueChange = { name.value = it; errors.touch("name") },
            error = errors.of("name"),
            required = true,
            maxLength = 80,
        )
        // Typing is normalized as it happens: the text is lowercased with the root locale and
        // stripped to letters, digits, '.', '_' and '-', so "Budi Santoso!" becomes "budisantoso".
        // isLetterOrDigit also keeps non-Latin letters.
        OrgField(
            "Nama pengguna",
            value = username.value,
            onValueChange = {
                username.value = it.lowercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() || c in "._-" }
                errors.touch("username")
            },
            error = errors.of("username"),
            helper = "Dipakai untuk masuk. Huruf kecil, angka, titik, garis bawah, atau tanda hubung.",
            required = true,
            prefix = "@",
            maxLength = 30,
        )
        OrgField(
            "Email",
            value = email.value,
            onValueChange = { email.value = it; errors.touch("email") },
            error = errors.of("email"),
            placeholder = "nama@contoh.id",
            optional = true,
            keyboardType = KeyboardType.Email,
            maxLength = 120,
        )
        OrgField(
            "Nomor HP",
            value = phone.value,
            onValueChange = { phone.value = it; errors.touch("phone") },
            error = errors.of("phone"),
            helper = "Dipakai untuk WhatsApp dan portal pembayaran langganan.",
            optional = true,
            keyboardType = KeyboardType.Phone,
            maxLength = 20,
        )
    }
}

/**
 * Ganti kata sandi sendiri. Kata sandi baru harus memenuhi [PasswordRules]; server juga menolak
 * kata sandi yang pernah bocor. Perangkat lain yang masuk ikut keluar.
 */
@Composable
fun ChangePasswordForm(
    container: AppContainer,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The passwords use plain remember, so they are not written into saved instance state and are
    // gone after recreation.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val errors = rememberFieldErrors("current_password", "password", "password_confirmation")

    fun submit() {
        errors.clear()
        when {
            // This uses isEmpty, not isBlank, so a current password made only of spaces goes on to
            // the server.
            current.value.isEmpty() -> { errors.reject("current_password", "Isi kata sandi yang sekarang."); return }
            // sandiLemah returns a message for a weak password or null otherwise, and that message
            // is what the field shows.
            sandiLemah(next.value) != null -> { errors.reject("password", sandiLemah(next.value)!!); return }
            // The confirmation must match exactly, including case and spaces.
            confirm.value != next.value -> { errors.reject("password_confirmation", "Ulangi kata sandi baru persis sama."); return }
        }
        busy.value = true
        scope.launch {
            container.repository.call { submitPasswordChange(this, current, next, confirm) }
                .onSuccess { onDone("Kata sandi diganti. Perangkat lain sudah dikeluarkan.") }
                .onFailure { errors.fromServer(it) }
            busy.value = false
        }
    }

    FormHost(
        title = "Ganti kata sandi",
        onDismiss = onDismiss,
        onSubmit = { submit() },
        busy = busy.value,
        error = errors.general,
        submitLabel = "Ganti kata sandi",
    ) {
        OrgPasswordField(
            label = "Kata sandi sekarang",
            value = current.value,
            onValueChange = { current.value = it; errors.touch("current_password") },
            required = true,
            error = errors.of("current_password"),
        )
        OrgPasswordField(
            label = "Kata sandi baru",
            value = next.value,
            onValueChange = { next.value = it; errors.touch("password") },
            required = true,
            error = errors.of("password"),
        )
        OrgPasswordField(
            label = "Ulangi kata sandi baru",
            value = confirm.value,
            onValueChange = { confirm.value = it; errors.touch("password_confirmation") },
            required = true,
            error = errors.of("password_confirmation"),
        )
        PasswordRules(next)
        Text(
            "Sesudah diganti, perangkat lain yang masuk dengan akun ini ikut keluar.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
    }
}
