/*
 * A sheet sets a new password for a managed member and starts prefilled with a random password
 * from sandiAcak. The saved flag switches the whole sheet. Before saving, the button runs
 * ResetPasswordSubmitAction and the body shows the password field, the regenerate button and the
 * rules. After saving, the body shows LoginDetails for the new password, and both the button and
 * dismiss call finish. submitResetPassword checks the password with sandiLemah, sets busy, calls
 * the repository and sets saved to true on success, sending failures to errors.fromServer.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Atur ulang kata sandi anggota (untuk anggota tanpa email yang lupa kata sandinya). Sesudah
 * tersimpan, data masuk yang baru ditampilkan untuk dikirim lewat WhatsApp atau disalin.
 */
@Composable
fun ResetPasswordForm(
    container: AppContainer,
    member: ManagedUser,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Saveable, so a regenerated or edited password survives recreation, and the same value
    // reaches LoginDetails after saving.
    val password = rememberSaveable { mutableStateOf(sandiAcak()) }
    val busy = remember { mutableStateOf(false) }
    // Also saveable, so after recreation the sheet still shows the login details instead of the
    // form.
    val saved = rememberSaveable { mutableStateOf(false) }
    val errors = rememberFieldErrors("password")
    // Once saved, closing the sheet either way reports success through onDone rather than a plain
    // dismiss.
    val finish = { onDone("Kata sandi ${member.name} sudah diganti.") }

    // After saving, the button is always enabled. Before saving, it is disabled while
    // LocalReadOnly is true.
    FormHost(
        title = if (saved.value) "Kata sandi diganti" else "Atur ulang kata sandi",
        subtitle = member.name,
        onDismiss = if (saved.value) finish else onDismiss,
        onSubmit = if (saved.value) finish else ResetPasswordSubmitAction(errors, scope, password, busy, container, member, saved),
        busy = busy.value,
        error = errors.general,
        submitLabel = if (saved.value) "Selesai" else "Ganti kata sandi",
        submitEnabled = saved.value || !LocalReadOnly.current,
    ) {
        if (saved.value) {
            LoginDetails(member, password.value)
        } else {
            Text(
                "Kata sandi lama ${member.name} langsung tidak berlaku. Berikan kata sandi baru ini kepadanya.",
                style = MaterialTheme.typography.bodyMedium,
                color = Kp.colors.muted,
            )
            OrgPasswordField(
                label = "Kata sandi baru",
                value = password.value,
                onValueChange = { password.value = it; errors.touch("password") },
                required = true,
                error = errors.of("password"),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Dibuatkan acak dan disembunyikan. Boleh diganti sendiri.",
                    modifier = Modifier.weight(1f),
                    color = Kp.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Regenerating replaces whatever was typed and touches the field's error state the
                // same way typing does.
                OrgSmallButton("Acak lagi", { password.value = sandiAcak(); errors.touch("password") }, Icons.Outlined.Autorenew)
            }
            PasswordRules(password)
        }
    }
}

/** Memeriksa aturan kata sandi, lalu mengirimnya; [saved] jadi true bila berhasil. */
internal fun submitResetPassword(
    errors: FieldErrors,
    scope: CoroutineScope,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    user: ManagedUser,
    saved: MutableState<Boolean>,
) {
    errors.clear()
    // A weak password stops here: the return leaves submitResetPassword before busy is set or any
    // request goes out.
    sandiLemah(password.value)?.let {
        errors.reject("password", it)
        return
    }
    busy.value = true
    scope.launch {
        container.repository.call { resetUserPasswordRequest(this, user, password) }
            .onSuccess { saved.value = true }
            .onFailure { errors.fromServer(it) }
        // Cleared after success and failure alike.
        busy.value = false
    }
}
