/*
 * Compose forms for creating or editing a project and for finishing one. Each form keeps its
 * fields in saveable state holders, checks a few rules locally in a nested submit, then calls
 * container.repository on a coroutine. On success the idempotency key is renewed and a message
 * goes to onDone; on failure, server errors are mapped onto named field errors. Both forms wrap
 * their content in FormHost and FormData, and disable submit until their loader has produced a
 * value.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.ProjectPayload
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.rupiahHasil
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import kotlinx.coroutines.launch

internal const val PENAMPUNG_AWAL = 3

private const val PREFIX_DOMPET = "Proyek: "

/**
 * Akun-akun sumber dana untuk modal sebuah usaha baru: akun yang bisa dipakai, tanpa akun
 * bertipe "proyek".
 */
internal fun selainProyek(accounts: List<Account>, me: Int): List<Account> =
    usableAccounts(accounts, me).filterNot { it.type == "proyek" }

/**
 * Formulir usaha/proyek — satu komponen untuk membuat dan mengubah.
 *
 * [project] null = buat usaha/proyek baru: muncul field sumber modal awal (akun + jumlah).
 * Diisi = ubah usaha/proyek yang ada.
 */
@Composable
fun ProjectForm(
    container: AppContainer,
    user: CurrentUser,
    project: Project?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Creating or editing decides the loader's work, the labels, and whether the starting-fund
    // fields reach the payload.
    val creating = project == null
    val wide = LocalAppLayout.current.isTablet

    // Daftar akun hanya dimuat saat membuat baru, untuk pilihan sumber modal.
    val loader = rememberLoader(user.id, creating) {
        // When editing, the loader returns an immediate empty success, so loader.value is non-null
        // and submit is enabled without a network call.
        if (creating) container.repository.call { loadAccounts() } else Result.success(emptyList())
    }

    // rememberSaveable keeps typed text across configuration changes; edit mode seeds the fields
    // from the project, and create mode starts them empty.
    val nameState = rememberSaveable { mutableStateOf(project?.name.orEmpty()) }
    val name by nameState
    val clientState = rememberSaveable { mutableStateOf(project?.client.orEmpty()) }
    val client by clientState
    val noteState = rememberSaveable { mutableStateOf(project?.note.orEmpty()) }
    val note by noteState
    val startedOnState = rememberSaveable {
        // A missing start date, or one parseTanggal rejects, becomes today's date, so the field
        // always starts out parseable.
        mutableStateOf(project?.startedOn?.takeIf { parseTanggal(it) != null } ?: hariIni().toString())
    }
    val startedOn by startedOnState
    // The fund amount and its account start unset and are only sent when creating.
    val fundState = rememberSaveable { mutableStateOf<Long?>(null) }
    val fund by fundState
    val fundAccountIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val fundAccountId by fundAccountIdState
    // Busy uses plain remember, so it is not restored after recreation.
    var busy by remember { mutableStateOf(false) }

    // These keys match the field names errors.fromServer can assign messages to.
    val errors = rememberFieldErrors("name", "client", "note", "started_on", "fund_amount", "fund_account_id")
    // The same key is reused across failed retries and renewed only after a success.
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    fun submit() {
        errors.clear()
        // A zero or negative amount counts as no starting fund, so fund = 0 gives fundAmount null
        // and no source account is required.
        val fundAmount = fund?.takeIf { it > 0 }
        when {
            // Each branch returns on its first failure, so at most one local error is shown per
            // attempt.
            name.isBlank() -> return errors.reject("name", "Isi namanya.")
            // A source account is required only when creating with a positive amount.
            creating && fundAmount != null && fundAccountId == null -> return errors.reject("fund_account_id", "Pilih akun sumber dananya.")
        }
        val payload = ProjectPayload(
            name = name.trim(),
            client = client.trim().ifEmpty { null },
            note = note.trim().ifEmpty { null },
            startedOn = startedOn,
            // Modal awal hanya disertakan saat membuat baru.
            fundAmount = if (creating) fundAmount else null,
            fundAccountId = if (creating && fundAmount != null) fundAccountId else null,
        )
        // Busy is raised before the coroutine starts and cleared at its end, whether the call
        // succeeded or failed.
        busy = true
        scope.launch {
            // Testing project == null instead of creating lets Kotlin smart-cast project to
            // non-null in the update branch.
            val result = if (project == null) container.repository.call { CreateProjectResult(payload, key).call(this) } else container.repository.call { UpdateProjectResult(project, payload).call(this) }
            result
                .onSuccess { saved ->
                    key.renew()
                    // The message uses the name from the saved result rather than from the local
                    // field.
                    onDone(if (creating) "${saved.name} dibuat." else "Perubahan ${saved.name} tersimpan.")
                }.onFailure(errors::fromServer)
            // This runs after onDone or fromServer, whichever branch ran.
            busy = false
        }
    }

    FormHost(
        title = if (creating) "Usaha atau proyek baru" else "Ubah usaha atau proyek",
        subtitle = project?.name,
        onDismiss = onDismiss,
        onSubmit = ::submit,
        submitLabel = if (creating) "Buat usaha / proyek" else "Simpan perubahan",
        busy = busy,
        error = errors.general,
        submitEnabled = loader.value != null,
    ) {
        // FormData receives the loader and passes the loaded account list to the content.
        FormData(loader) { all ->
            ProjectFormContent(
                wide, errors, noteState, creating, user, nameState, startedOnState, clientState,
                fundState, fundAccountIdState, all,
            )
        }
    }
}

/** Catatan kecil berwarna redup di bawah sebuah field. */
@Composable
private fun Hint(text: String) {
    // Small muted text shown under a field.
    Text(text, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
}

/**
 * Formulir menyelesaikan usaha/proyek — akun penampung sisa saldo (wajib) + tanggal pencatatan.
 */
@Composable
fun ProjectFinishForm(
    container: AppContainer,
    user: CurrentUser,
    project: Project,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Daftar akun untuk menghitung sisa saldo dan memilih akun penampung.
    val loader = rememberLoader(user.id, project.id) { container.repository.call { ProjectFinishLoader()(this) } }

    // The target account starts unset; submit refuses to proceed while it is null.
    val toAccountIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val toAccountId by toAccountIdState
    val dateTextState = rememberSaveable { mutableStateOf(hariIni().toString()) }
    val semua = rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Only these two keys can hold field-specific server errors here.
    val errors = rememberFieldErrors("to_account_id", "date")
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    // Sisa = saldo terkini akun proyek dari daftar akun; bila belum termuat, saldo dari data proyek.
    val sisa = loader.value?.firstOrNull { it.id == project.accountId }?.balance ?: project.balance

    fun submit() {
        errors.clear()
        // Choosing a target account is the only local check; problems with the date can only come
        // back from the server through the "date" key.
        if (toAccountId == null) {
            errors.reject("to_account_id", "Pilih akun penampung sisanya.")
            return
        }
        busy = true
        scope.launch {
            // The state holders themselves are passed rather than their values, so the call reads
            // whatever is current when it runs.
            container.repository.call { ProjectFinishSubmit(project, key, toAccountIdState, dateTextState)(this) }.onSuccess { selesai ->
                key.renew()
                onDone(
                    "${selesai.name} selesai · hasil ${rupiahHasil(selesai.profit)}",
                )
            }.onFailure(errors::fromServer)
            busy = false
        }
    }

    FormHost(
        title = "Selesaikan",
        subtitle = project.name,
        onDismiss = onDismiss,
        onSubmit = ::submit,
        submitLabel = "Selesaikan & pindahkan ${rupiah(sisa)}",
        busy = busy,
        error = errors.general,
        submitEnabled = loader.value != null,
    ) {
        FormData(loader) { all ->
            ProjectFinishFormContent(project, sisa, user, semua, errors, toAccountIdState, dateTextState)(all)
        }
    }
}

/** Ringkasan angka usaha di form selesai: pemasukan, pengeluaran, hasil, lalu sisa dompetnya. */
@Composable
internal fun ColumnScope.finishSummary(project: Project, sisa: Long) {
    // The four rows show income, expense and profit taken from the project, followed by the
    // remaining balance that was passed in.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SummaryRow("Pemasukan", rupiah(project.income))
        SummaryRow("Pengeluaran", rupiah(project.expense))
        SummaryRow("Hasil", rupiahHasil(project.profit), bold = true)
        SummaryRow("Sisa di dompet", rupiah(sisa))
    }
}

/** Label tombol untuk menampilkan akun yang masih disembunyikan. */
internal fun moreKasLabel(hidden: Int): String = "Tampilkan $hidden akun lain"

/**
 * A label and value on one row; the label's weight(1f) takes the free width, pushing the value to
 * the right edge.
 */
@Composable
private fun SummaryRow(label: String, value: String, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = if (bold) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
            color = if (bold) Kp.colors.ink else Kp.colors.muted,
            modifier = Modifier.weight(1f),
        )
        // Bold rows use titleLarge for both texts; the value style is merged with Num and is
        // always ink-coloured, while a non-bold label is muted.
        Text(value, style = (if (bold) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium).merge(Num), color = Kp.colors.ink)
    }
}
