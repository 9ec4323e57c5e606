package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.RoleOption
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.RadioMark
import id.nordeto.keuangan.ui.components.fieldLabel
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.copyText
import id.nordeto.keuangan.ui.nomorWa
import id.nordeto.keuangan.ui.openWhatsApp
import id.nordeto.keuangan.ui.theme.Kp
import java.security.SecureRandom
import kotlinx.coroutines.launch

/**
 * Formulir anggota keluarga. [member] null = anggota baru: undang lewat email atau buat akun
 * langsung; selain itu ubah anggota (tanpa kata sandi). Sesudah akun dibuat langsung, data
 * masuknya ditampilkan untuk dikirim lewat WhatsApp atau disalin.
 */
@Composable
fun UserForm(
    container: AppContainer,
    user: CurrentUser,
    member: ManagedUser?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val locked = LocalReadOnly.current
    val roleState = rememberSaveable { mutableStateOf(member?.role.orEmpty()) }
    // Undangan lewat email adalah cara yang disarankan, jadi anggota baru mulai dari sana.
    val inviteState = rememberSaveable { mutableStateOf(member == null) }
    val emailState = rememberSaveable { mutableStateOf(member?.email.orEmpty()) }
    val nameState = rememberSaveable { mutableStateOf(member?.name.orEmpty()) }
    val usernameState = rememberSaveable { mutableStateOf(member?.username.orEmpty()) }
    val phoneState = rememberSaveable { mutableStateOf(member?.phone.orEmpty()) }
    val passwordState = rememberSaveable { mutableStateOf(sandiAcak()) }
    val pickingState = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Akun yang baru dibuat; selama terisi, formulir menampilkan data masuknya.
    val created = remember { mutableStateOf<ManagedUser?>(null) }
    val errors = rememberFieldErrors("name", "username", "phone", "email", "role", "password")
    val isSelf = member?.id == user.id
    // Hanya peran yang semua izinnya dipegang penyunting yang boleh diberikan.
    val isAllowed: (RoleOption) -> Boolean = remember(user) { { option -> option.permissions.all { user.can(it) } } }
    val roles = rememberLoader { container.repository.call { loadRoleOptions() } }
    val content = remember(member, isAllowed) {
        UserFormContent(
            member, roleState, isAllowed, inviteState, errors, emailState, nameState,
            usernameState, phoneState, isSelf, pickingState, passwordState,
        )
    }
    val done = created.value
    val finish: () -> Unit = { done?.let { onDone("Akun ${it.name} dibuat.") } }

    fun submit() {
        if (done != null) { finish(); return }
        errors.clear()
        if (member == null && inviteState.value) {
            val email = emailState.value
            when {
                email.isBlank() -> { errors.reject("email", "Isi email anggota yang diundang."); return }
                roleState.value.isEmpty() -> { errors.reject("role", "Pilih perannya."); return }
            }
            busy.value = true
            scope.launch {
                InvitationApi(container).invite(email, roleState.value)
                    .onSuccess { onDone("Undangan dikirim ke ${it.email}.") }
                    .onFailure { errors.fromServer(it) }
                busy.value = false
            }
            return
        }
        when {
            nameState.value.isBlank() -> { errors.reject("name", "Isi namanya."); return }
            usernameState.value.trim().length < 3 -> {
                errors.reject("username", "Nama pengguna minimal 3 karakter."); return
            }
            roleState.value.isEmpty() -> { errors.reject("role", "Pilih perannya."); return }
        }
        if (member == null) sandiLemah(passwordState.value)?.let { errors.reject("password", it); return }
        busy.value = true
        scope.launch {
            if (member == null) {
                container.repository.call {
                    createUserRequest(this, nameState, usernameState, emailState, phoneState, roleState, passwordState)
                }
                    .onSuccess { created.value = it }
                    .onFailure { errors.fromServer(it) }
            } else {
                container.repository.call {
                    updateUserRequest(this, member, nameState, usernameState, emailState, phoneState, roleState)
                }
                    .onSuccess { onDone("Perubahan ${it.name} tersimpan.") }
                    .onFailure { errors.fromServer(it) }
            }
            busy.value = false
        }
    }

    FormHost(
        title = when {
            done != null -> "Akun dibuat"
            member == null -> "Tambah anggota"
            else -> "Ubah anggota"
        },
        subtitle = member?.name,
        onDismiss = { if (done != null) finish() else onDismiss() },
        onSubmit = { submit() },
        busy = busy.value,
        error = errors.general,
        submitLabel = when {
            done != null -> "Selesai"
            member != null -> "Simpan perubahan"
            inviteState.value -> "Kirim undangan"
            else -> "Buat akun"
        },
        submitEnabled = done != null || !locked,
    ) {
        if (done != null) {
            LoginDetails(done, passwordState.value)
        } else {
            AsyncContent(roles, fill = false) { options -> content(options) }
        }
    }
}

/**
 * Data masuk anggota (nama pengguna + kata sandi) untuk diberikan kepadanya: lewat WhatsApp ke
 * nomor HP-nya, atau disalin.
 */
@Composable
internal fun ColumnScope.LoginDetails(member: ManagedUser, password: String) {
    val context = LocalContext.current
    val note = remember { mutableStateOf<String?>(null) }
    val text = "Halo ${member.name}, ini data masuk aplikasi Keuangan keluarga kita.\n" +
        "Nama pengguna: ${member.username}\n" +
        "Kata sandi: $password\n" +
        "Setelah masuk, ganti kata sandinya di menu Profil."
    val phone = member.phone?.takeIf { nomorWa(it) != null }
    Text(
        "Berikan data masuk ini kepada ${member.name}. Kata sandinya hanya tampil sekarang.",
        style = MaterialTheme.typography.bodyMedium,
        color = Kp.colors.muted,
    )
    OrgSoftCard {
        OrgKv("Nama pengguna", "@${member.username}")
        OrgKv("Kata sandi", password, last = true)
    }
    if (phone != null) {
        OrgMainButton(
            "Kirim lewat WhatsApp",
            { if (!openWhatsApp(context, phone, text)) note.value = "WhatsApp tidak bisa dibuka di HP ini." },
            icon = Icons.AutoMirrored.Outlined.Send,
        )
    } else {
        Text(
            "Nomor HP-nya belum diisi, jadi data masuk tidak bisa dikirim lewat WhatsApp. Salin lalu kirim sendiri.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
    }
    OrgMainButton(
        "Salin data masuk",
        { note.value = copyText(context, "Data masuk", text) },
        icon = Icons.Outlined.ContentCopy,
        quiet = true,
    )
    note.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted) }
}

/** Pilihan peran berbentuk field; [locked] = peran tidak bisa diganti dari sini. */
@Composable
internal fun RolePickerField(
    selected: RoleOption?,
    editable: Boolean,
    error: String?,
    locked: Boolean = false,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(fieldLabel("Peran", required = true), style = MaterialTheme.typography.labelLarge, color = Kp.colors.ink)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .border(1.dp, if (error != null) Kp.colors.bad else Kp.colors.lineStrong, MaterialTheme.shapes.small)
                .then(if (editable) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    selected?.label ?: "Pilih peran",
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected != null) Kp.colors.ink else Kp.colors.muted,
                )
                selected?.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                }
            }
            Icon(if (locked) Icons.Outlined.Lock else Icons.Outlined.ExpandMore, contentDescription = null, tint = Kp.colors.muted)
        }
        when {
            error != null -> Text(error, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad)
            locked -> Text(
                "Peran Anda sendiri tidak bisa Anda ubah. Minta Kepala keluarga.",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
        }
    }
}

/** Lembar pilihan peran; peran yang tidak boleh diberikan tampil redup dan tidak bisa dipilih. */
@Composable
internal fun RolePickerSheet(
    roles: List<RoleOption>,
    selectedName: String,
    isAllowed: (RoleOption) -> Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    KpSheet("Pilih peran", onDismiss) {
        roles.forEachIndexed { index, r ->
            if (index > 0) HorizontalDivider(color = Kp.colors.line)
            val allowed = isAllowed(r)
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (allowed) Modifier.clickable(role = Role.RadioButton) { onPick(r.name) } else Modifier)
                    .heightIn(min = 56.dp)
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RadioMark(selected = r.name == selectedName)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(r.label, style = MaterialTheme.typography.titleMedium, color = if (allowed) Kp.colors.ink else Kp.colors.faint)
                    val keterangan = if (allowed) r.description else "Memuat izin yang tidak Anda pegang, jadi tidak bisa Anda berikan."
                    keterangan?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                    }
                }
            }
        }
    }
}

/** Kata sandi acak 12 karakter, selalu berisi huruf dan angka; tanpa huruf yang mirip (l, I, O, 0, 1). */
internal fun sandiAcak(): String {
    val huruf = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ"
    val angka = "23456789"
    val acak = SecureRandom()
    val isi = MutableList(12) { i ->
        val dari = when (i) { 0 -> huruf; 1 -> angka; else -> huruf + angka }
        dari[acak.nextInt(dari.length)]
    }
    isi.shuffle(acak)
    return isi.joinToString("")
}

/** Aturan kata sandi baru (lihat PasswordRules); null bila dipenuhi, selain itu pesannya. */
internal fun sandiLemah(sandi: String): String? = when {
    sandi.length < 10 -> "Kata sandi minimal 10 karakter."
    sandi.none { it.isLetter() } || sandi.none { it.isDigit() } -> "Kata sandi harus berisi huruf dan angka."
    else -> null
}
