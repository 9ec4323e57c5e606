/*
 * Renders a member form from hoisted mutable states and a FieldErrors tracker, switching between
 * an email-invite layout and a direct account layout. Each call first runs role prefill, then
 * shows a mode switch for new members only, then the fields of the active mode, and finally a role
 * sheet while pickingState is true. Every field edit writes its own state and marks its key
 * touched in errors, while a mode switch clears errors instead. Nothing here validates or submits:
 * it only reads and writes the states passed in.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.RoleOption
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.theme.Kp
import java.util.Locale

/** Decide whether the form renders the invite area (an icon plate above
 *  an email + role block) or the direct-create rows (nama / username /
 *  phone / email / role / password). */
internal class UserFormContent(
    private val user: ManagedUser?,
    private val roleState: MutableState<String>,
    private val isAllowed: (RoleOption) -> Boolean,
    private val inviteState: MutableState<Boolean>,
    private val errors: FieldErrors,
    private val emailState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val isSelf: Boolean,
    private val pickingState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
) {
    /**
     * invoke lets the instance be called like a composable function. The roles list drives the
     * shown selection, the prefill effect and the picker sheet.
     */
    @Composable
    operator fun invoke(roles: List<RoleOption>) {
        // Re-check the picked role whenever the role list changes.
        LaunchedEffect(roles) { prefillUserRole(user, roles, isAllowed, roleState) }
        // This is null when roleState names no role in the list, for example before prefill has
        // set a value or when the stored name is missing from roles. RolePickerField then receives
        // null.
        val selectedRole = roles.firstOrNull { it.name == roleState.value }

        // The new-member branch picks a mode up front; an existing user is
        // always the direct-create form, so there is no mode to pick.
        if (user == null) {
            // onSelect clears every error so that messages from one mode's fields do not carry
            // over into the other mode.
            SegmentedChoice(
                options = listOf(true to "Undang lewat email", false to "Buat akun langsung"),
                selected = inviteState.value,
                onSelect = { inviteState.value = it; errors.clear() },
            )
        }

        // Invite mode also needs user == null, so an existing user gets the direct layout even if
        // inviteState is left true.
        val inviting = user == null && inviteState.value
        if (inviting) {
            OrgPlate(
                text = "Cara yang disarankan: ia membuat nama pengguna dan kata sandinya sendiri " +
                    "dari tautan di email. Anda tidak perlu tahu kata sandinya.",
                icon = Icons.Outlined.MarkEmailRead,
                container = Kp.colors.accentSoft,
                content = Kp.colors.accentStrong,
            )
            // Here the email is trimmed on every keystroke, so leading and trailing spaces never
            // reach emailState. It is required in this mode but optional in the direct layout
            // below.
            OrgField(
                "Email",
                value = emailState.value,
                onValueChange = { emailState.value = it.trim(); errors.touch("email") },
                error = errors.of("email"),
                placeholder = "nama@contoh.id",
                required = true,
                keyboardType = KeyboardType.Email,
                maxLength = 120,
            )
            // The role stays editable in invite mode. The direct layout's picker instead locks
            // when isSelf is true.
            RolePickerField(selectedRole, editable = true, error = errors.of("role"), onClick = { pickingState.value = true })
            Text(
                text = "Tautan berlaku 7 hari. Selama belum diterima, undangan bisa dikirim ulang atau " +
                    "dicabut dari daftar Anggota keluarga.",
                color = Kp.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The explanation for accounts without email appears only when a new member is being
            // created.
            if (user == null) {
                Text(
                    text = "Untuk anggota yang tidak memakai email, mis. anak. Anda membuatkan akunnya, " +
                        "lalu memberikan data masuknya.",
                    color = Kp.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OrgField(
                "Nama",
                value = nameState.value,
                onValueChange = { nameState.value = it; errors.touch("name") },
                error = errors.of("name"),
                placeholder = "mis. Dinda Pratama",
                required = true,
                maxLength = 80,
            )
            // Input is lowercased with Locale.ROOT, so device locale rules cannot change the
            // result. All characters except letters, digits, '.', '_' and '-' are then dropped, so
            // "Dinda P!" becomes "dindap". isLetterOrDigit also accepts non-ASCII letters.
            OrgField(
                "Nama pengguna",
                value = usernameState.value,
                onValueChange = {
                    usernameState.value =
                        it.lowercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() || c in "._-" }
                    errors.touch("username")
                },
                error = errors.of("username"),
                helper = "Dipakai untuk masuk. Huruf kecil, angka, titik, garis bawah, atau tanda hubung; minimal 3 karakter.",
                required = true,
                prefix = "@",
                maxLength = 30,
            )
            // The WhatsApp helper line appears only for new members. For an existing user the
            // helper is null.
            OrgField(
                "Nomor HP",
                value = phoneState.value,
                onValueChange = { phoneState.value = it; errors.touch("phone") },
                error = errors.of("phone"),
                helper = if (user == null) "Dipakai untuk mengirim data masuknya lewat WhatsApp." else null,
                optional = true,
                keyboardType = KeyboardType.Phone,
                maxLength = 20,
            )
            // Unlike the invite field, this email is stored exactly as typed, without trimming.
            OrgField(
                "Email",
                value = emailState.value,
                onValueChange = { emailState.value = it; errors.touch("email") },
                error = errors.of("email"),
                placeholder = "nama@contoh.id",
                optional = true,
                keyboardType = KeyboardType.Email,
                maxLength = 120,
            )
            // When isSelf is true, the role is shown locked and not editable. The onClick still
            // sets pickingState if it is ever invoked.
            RolePickerField(selectedRole, editable = !isSelf, error = errors.of("role"), locked = isSelf, onClick = { pickingState.value = true })
            // The initial password block exists only when creating an account. Editing an existing
            // user never shows or changes passwordState.
            if (user == null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OrgPasswordField(
                        label = "Kata sandi awal",
                        value = passwordState.value,
                        onValueChange = { passwordState.value = it; errors.touch("password") },
                        required = true,
                        error = errors.of("password"),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            text = "Dibuatkan acak dan disembunyikan. Minimal 10 karakter, ada huruf dan angka.",
                            modifier = Modifier.weight(1f),
                            color = Kp.colors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The button replaces the password with a new value from sandiAcak. It
                        // then marks the field touched, so its error is re-evaluated the same way
                        // as after typing.
                        OrgSmallButton("Acak lagi", { passwordState.value = sandiAcak(); errors.touch("password") }, Icons.Outlined.Autorenew)
                    }
                }
            }
        }

        // The sheet stays open while pickingState is true, and both role fields open it. A pick
        // stores the role name, touches "role" and closes the sheet. Dismissing only closes it and
        // leaves roleState and errors unchanged.
        if (pickingState.value) {
            RolePickerSheet(
                roles = roles,
                selectedName = roleState.value,
                isAllowed = isAllowed,
                onPick = { roleState.value = it; errors.touch("role"); pickingState.value = false },
                onDismiss = { pickingState.value = false },
            )
        }
    }
}
