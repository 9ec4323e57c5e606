/*
 * Builds the Compose form for adding or editing a cash account, plus the tile picker for its type.
 * Each field's value lives in saveable state. submit() checks it locally, then runs a create or an
 * update through the repository. On success it renews the idempotency key and passes a message to
 * onDone; on failure it turns the server error into field errors. FormHost hosts the fields and is
 * told whether the owner list has loaded. AccountTypeTiles draws JENIS_AKUN_OPTIONS in rows of
 * two.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.screens.kasJenisAkun
import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.launch

// 0 = milik bersama (tanpa pemilik); dikirim sebagai owner_id null.
internal const val BERSAMA = 0

// Tambah / ubah akun kas. Saldo awal hanya wajib diisi saat menambah akun.
@Composable
fun AccountForm(
    container: AppContainer,
    user: CurrentUser,
    account: Account?,
    onDone: (msg: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val tablet = LocalAppLayout.current.isTablet
    // The owner options are loaded through the repository, keyed by user.id, and feed both the
    // Pemilik dropdown and FormHost's last argument.
    val users = rememberLoader(user.id) { container.repository.call { loadUserOptions() } }

    // The State holders themselves are kept, not just delegated values, because
    // createAccountResult and updateAccountResult take nameState, typeState, noteState and the
    // opening states directly.
    val nameState = rememberSaveable { mutableStateOf(account?.name ?: "") }
    var name by nameState
    val typeState = rememberSaveable { mutableStateOf(account?.type ?: "bank") }
    var type by typeState          // kunci jenis akun
    // A new account starts owned by the current user. An edited one keeps its ownerId, and a null
    // owner becomes BERSAMA, so an account with ownerId null opens with the shared option
    // selected.
    var ownerId by rememberSaveable { mutableStateOf(if (account == null) user.id else account.ownerId ?: BERSAMA) }   // pemilik; 0 = bersama
    // Starts as null, not 0, so submit can tell an empty field from a typed 0. It is never filled
    // from the account, because the field only appears when adding.
    val openingState = rememberSaveable { mutableStateOf<Long?>(null) }
    val opening by openingState
    // Defaults to today's date as its string form.
    val openingDateState = rememberSaveable { mutableStateOf(hariIni().toString()) }
    val noteState = rememberSaveable { mutableStateOf(account?.note ?: "") }
    var note by noteState
    // Uses plain remember, so busy is not restored after the state is recreated.
    var busy by remember { mutableStateOf(false) }
    // Errors are keyed by these field names, the same keys used by reject, of and the server
    // mapping.
    val errors = rememberFieldErrors("name", "type", "owner_id", "opening_balance", "opening_date", "note")
    // Kunci idempotensi untuk pembuatan akun; diperbarui setelah berhasil agar entri berikutnya memakai kunci baru.
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    val title = if (account == null) "Tambah akun" else "Ubah akun"

    // Clears old errors, then stops at the first local failure, so at most one local message shows
    // per attempt.
    fun submit() {
        errors.clear()
        if (name.isBlank()) {
            errors.reject("name", "Isi nama akunnya.")
            return
        }
        // Only null is rejected, so an entered 0 passes. Editing skips this check because no
        // balance field is shown.
        if (account == null && opening == null) {
            errors.reject("opening_balance", "Isi saldo awal (tulis 0 bila kosong).")
            return
        }
        // Maps the shared choice to a null owner: ownerId 0 gives owner null, and ownerId 7 stays
        // 7.
        val owner = ownerId.takeIf { it != BERSAMA }
        busy = true
        scope.launch {
            // `this` is the receiver that repository.call provides, passed on to the create or
            // update function.
            val result = if (account == null) container.repository.call {
                createAccountResult(this, owner, key, nameState, typeState, noteState, openingState, openingDateState)
            } else container.repository.call {
                updateAccountResult(this, account, owner, nameState, typeState, noteState)
            }
            result.onSuccess {
                key.renew()
                // The message uses the name from the returned account, not the local field.
                onDone(if (account == null) "Akun ${it.name} tersimpan." else "Perubahan ${it.name} tersimpan.")
            }.onFailure { errors.fromServer(it) }
            // Reset after either outcome, once the result is back.
            busy = false
        }
    }

    // Arguments are positional: ::submit is the save action, errors.general the form-wide error,
    // and account?.name is only set when editing.
    FormHost(
        title,
        onDismiss,
        ::submit,
        busy,
        errors.general,
        account?.name,
        if (account == null) "Simpan akun" else "Simpan perubahan",
        users.value != null,
    ) {
        // FormData supplies the loaded owner list as data to the body.
        FormData(users) { data ->
            AccountTypeTiles(
                selected = type,
                error = errors.of("type"),         // error jenis akun tampil di bawah ubin
                onSelect = { type = it },
            )
            TextInput(value = name, onChange = { name = it }, label = "Nama akun",
                placeholder = "mis. BCA Utama, Dompet, Tabungan darurat", required = true, error = errors.of("name"))
            // The shared option always comes first, followed by one option per loaded user.
            OptionField(                               // Pemilik → owner_id (0 = bersama)
                selected = ownerId, onSelect = { ownerId = it },
                options = listOf(Option(BERSAMA, "— Bersama / tanpa pemilik —")) + data.map { Option(it.id, it.name) },
                label = "Pemilik",
                error = errors.of("owner_id"),
            )
            if (account == null) {                  // saldo awal hanya saat menambah akun
                // Saldo awal and its date side by side on a tablet, stacked on a phone.
                val saldo = SaldoField(openingState, errors, openingDateState)
                if (tablet) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights give the amount and date fields half the row each.
                    saldo(Modifier.weight(1f), Modifier.weight(1f))
                } else {
                    // Plain modifiers let each field take its natural width, stacked in the
                    // column.
                    saldo(Modifier, Modifier)
                }
                Hint("Tulis 0 bila akun kosong. Dicatat sebagai \"Saldo awal\", bukan pemasukan.")
            } else {
                // When editing, the current balance is shown read-only instead of an input.
                SoftCard(Modifier.fillMaxWidth()) { AccountBalanceContent(account) }
                Hint("Mengubah nilai saldo tidak dilakukan di sini — gunakan Rekonsiliasi bila akun " +
                    "nyata berbeda dari catatan. Ubah Pemilik untuk membuat akun bank/e-wallet bercampur " +
                    "dengan milik-bersama di total — berguna saat aktivitas ditempel ke kas keluarga.")
            }
            TextInput(value = note, onChange = { note = it }, label = "Catatan", optional = true, error = errors.of("note"))
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Small, muted text used for guidance below the fields.
    Text(text, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
}

// Pemilih jenis akun berupa ubin (dua per baris): ikon + label, Role.RadioButton; ubin terpilih diisi warna
// `hero`, yang lain diberi garis `lineStrong`. Error ditampilkan di bawah kisi.
@Composable
internal fun AccountTypeTiles(
    selected: String,
    error: String?,
    onSelect: (String) -> Unit,
) {
    // Tiles are laid out from JENIS_AKUN_OPTIONS; the chosen key comes back only through onSelect.
    val c = Kp.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Jenis akun", style = MaterialTheme.typography.labelMedium, color = c.ink)
        // selectableGroup marks the tiles as one radio group for accessibility.
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) turns the four options into two rows. With an odd count, the last row
            // would hold one tile, and its weight(1f) would stretch it across the full width.
            JENIS_AKUN_OPTIONS.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { option ->
                        val isOn = option.value == selected
                        // kasJenisAkun returns a pair whose second element is the icon used here.
                        val icon = kasJenisAkun(option.value).second
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .selectable(selected = isOn, role = Role.RadioButton, onClick = { onSelect(option.value) }),
                            shape = MaterialTheme.shapes.small,
                            color = if (isOn) c.hero else c.surface,
                            border = if (isOn) null else BorderStroke(1.dp, c.lineStrong),
                        ) {
                            Row(
                                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    imageVector = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (isOn) c.onHero else c.ink,
                                )
                                Text(
                                    text = option.label,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isOn) c.onHero else c.ink,
                                    fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Nothing is drawn under the grid unless a type error exists.
        if (error != null) {
            Text(error, style = MaterialTheme.typography.bodySmall, color = c.bad)
        }
    }
}

// Pilihan jenis akun kas: kunci yang disimpan + label yang ditampilkan.
val JENIS_AKUN_OPTIONS: List<Option<String>> = listOf(
    Option("bank", "Rekening bank"),
    Option("tunai", "Dompet / uang tunai"),
    Option("ewallet", "E-wallet"),
    Option("tabungan", "Tabungan & investasi"),
)
