package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import id.nordeto.keuangan.ui.theme.num
import kotlinx.coroutines.launch

private const val PENAMPUNG_AWAL = 3

private const val PREFIX_DOMPET = "Proyek: "

/**
 * Akun-akun sumber dana untuk modal sebuah usaha baru: akun yang bisa dipakai, tanpa akun
 * bertipe "proyek".
 */
private fun selainProyek(accounts: List<Account>, me: Int): List<Account> =
    accounts.usableAccounts(me).filterNot { it.type == "proyek" }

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
    val creating = project == null
    val wide = LocalAppLayout.current.isTablet

    // Daftar akun hanya dimuat saat membuat baru, untuk pilihan sumber modal.
    val loader = rememberLoader(user.id, creating) {
        // When editing, no accounts are needed. This resolves at once to an empty list, so
        // loader.value is non-null and the form becomes ready.
        if (creating) container.repository.call { accounts() } else Result.success(emptyList())
    }

    var name by rememberSaveable { mutableStateOf(project?.name.orEmpty()) }
    var client by rememberSaveable { mutableStateOf(project?.client.orEmpty()) }
    var note by rememberSaveable { mutableStateOf(project?.note.orEmpty()) }
    var startedOn by rememberSaveable {
        // A stored start date that parseTanggal rejects is replaced with today. The date picker
        // therefore always starts from a parseable value.
        mutableStateOf(project?.startedOn?.takeIf { it.parseTanggal() != null } ?: hariIni().toString())
    }
    var fund by rememberSaveable { mutableStateOf<Long?>(null) }
    var fundAccountId by rememberSaveable { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }

    // These keys are the server's field names. errors.fromServer can only place a server error on
    // a field listed here.
    val errors = rememberFieldErrors("name", "client", "note", "started_on", "fund_amount", "fund_account_id")
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    fun submit() {
        errors.clear()
        // Zero or a negative amount counts as no starting fund. The account is then not required
        // and neither field is sent.
        val fundAmount = fund?.takeIf { it > 0 }
        when {
            name.isBlank() -> return errors.reject("name", "Isi namanya.")
            // The account is required only when creating with a positive amount. Editing never
            // checks the fund fields.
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
        busy = true
        scope.launch {
            // Tests project == null instead of creating so that project is smart-cast to non-null
            // for updateProject. Only createProject receives the idempotency key.
            val result = if (project == null) container.repository.call { createProject(payload, key) } else container.repository.call { updateProject(project, payload) }
            result
                .onSuccess { saved ->
                    key.renew()
                    onDone(if (creating) "${saved.name} dibuat." else "Perubahan ${saved.name} tersimpan.")
                }.onFailure(errors::fromServer)
            // Runs after either outcome, so the form is re-enabled whether the call succeeded or
            // failed.
            busy = false
        }
    }

    // ready waits for the loader. In edit mode that is the immediate empty list.
    FormHost(
        title = if (creating) "Usaha atau proyek baru" else "Ubah usaha atau proyek",
        subtitle = project?.name,
        onDismiss = onDismiss,
        onSubmit = ::submit,
        submitLabel = if (creating) "Buat usaha / proyek" else "Simpan perubahan",
        busy = busy,
        general = errors.general,
        ready = loader.value != null,
    ) {
        // Layar lebar: dua kolom berdampingan — identitas/waktu di kiri, sisanya di kanan.
        FormData(loader) { all ->
            if (wide) {
                // Typed as RowScope extensions so that Modifier.weight is available. They are only
                // invoked inside the Row below.
                val leftColumn: @Composable RowScope.() -> Unit = {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        FormField("Nama usaha", errors.full("name"), name,
                            {
                                // Input longer than DataLimits.NAMA_PANJANG is cut off, not
                                // rejected. Client and note use the same limit.
                                name = it.take(DataLimits.NAMA_PANJANG)
                                errors.clear("name")
                            },
                            placeholder = "Mis. Toko Roti Sari",
                        )
                        DatePickerField(
                            label = "Mulai",
                            value = startedOn,
                            onValueChange = startedOn@{ startedOn = it ?: return@startedOn },
                            icon = Icons.Rounded.CalendarToday,
                            error = errors.first("started_on"),
                        )
                    }
                }
                val rightColumn: @Composable RowScope.() -> Unit = {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        if (creating) {
                            FundSection(
                                fund = fund,
                                onFundChange = { fund = it; errors.clear("fund_amount") },
                                pool = selainProyek(all, user.id),
                                accountId = fundAccountId,
                                onAccountChange = { fundAccountId = it; errors.clear("fund_account_id", "fund_amount") },
                                fundError = errors.first("fund_amount"),
                                accountError = errors.first("fund_account_id"),
                            )
                        }

                        FormField("Klien / pemberi kerja (opsional)", null, client,
                            {
                                client = it.take(DataLimits.NAMA_PANJANG)
                                errors.clear("client")
                            },
                            placeholder = "Mis. PT Maju Jaya",
                        )
                        FormField("Catatan (opsional)", null, note,
                            {
                                note = it.take(DataLimits.NAMA_PANJANG)
                                errors.clear("note")
                            },
                            placeholder = "Lingkup kerja, syarat, catatan lain…",
                        )
                    }
                }

                // Both columns use weight(1f), so each takes half the width.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    leftColumn()
                    rightColumn()
                }
            } else {
                // Satu kolom: identitas dasar dulu, lalu sumber modal awal saat membuat baru.
                FormField("Nama usaha", errors.full("name"), name,
                    {
                        name = it.take(DataLimits.NAMA_PANJANG)
                        errors.clear("name")
                    },
                    placeholder = "Mis. Toko Roti Sari",
                )
                DatePickerField(
                    label = "Mulai",
                    value = startedOn,
                    onValueChange = { startedOn = it ?: return@DatePickerField },
                    icon = Icons.Rounded.CalendarToday,
                    error = errors.first("started_on"),
                )
                FormField("Klien / pemberi kerja (opsional)", null, client,
                    {
                        client = it.take(DataLimits.NAMA_PANJANG)
                        errors.clear("client")
                    },
                    placeholder = "Mis. PT Maju Jaya",
                )
                FormField("Catatan (opsional)", null, note,
                    {
                        note = it.take(DataLimits.NAMA_PANJANG)
                        errors.clear("note")
                    },
                    placeholder = "Lingkup kerja, syarat, catatan lain…",
                )

                if (creating) {
                    FundSection(
                        fund = fund,
                        onFundChange = { fund = it; errors.clear("fund_amount") },
                        pool = selainProyek(all, user.id),
                        accountId = fundAccountId,
                        onAccountChange = { fundAccountId = it; errors.clear("fund_account_id", "fund_amount") },
                        fundError = errors.first("fund_amount"),
                        accountError = errors.first("fund_account_id"),
                    )
                }
            }
        }
    }
}

/** Catatan kecil berwarna redup di bawah sebuah field. */
@Composable
private fun Hint(text: String) {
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
    val loader = rememberLoader(user.id, project.id) { container.repository.call { accounts() } }

    var toAccountId by rememberSaveable { mutableStateOf<Int?>(null) }
    var dateText by rememberSaveable { mutableStateOf(hariIni().toString()) }
    var semua by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    val errors = rememberFieldErrors("to_account_id", "date")
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    // Sisa = saldo terkini akun proyek dari daftar akun; bila belum termuat, saldo dari data proyek.
    val sisa = loader.value?.firstOrNull { it.id == project.accountId }?.balance ?: project.balance

    fun submit() {
        errors.clear()
        // Only the target account is checked locally. Date errors come back from the server and
        // are shown through errors.fromServer.
        if (toAccountId == null) {
            errors.reject("to_account_id", "Pilih akun penampung sisanya.")
            return
        }
        busy = true
        scope.launch {
            // The message uses the profit returned by the server, not project.profit shown in the
            // card, which may be older.
            container.repository.call { finishProject(project, toAccountId, dateText, key) }.onSuccess { selesai ->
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
        general = errors.general,
        ready = loader.value != null,
    ) {
        FormData(loader) { all ->
            InfoCard(
                "Hasil akhir: ${rupiahHasil(project.profit)}",
                "Modal ${rupiah(project.fundTotal)} + Penjualan ${rupiah(project.revenue)} - Bahan ${rupiah(project.materialCost)}.",
            )
            Hint("Sisa saldo usaha otomatis pindah ke akun yang Anda pilih dan tercatat sebagai profit. Aktivitas usaha selesai dan tidak bisa ditambah lagi.")
            AccountPicker(
                label = "Akun penampung sisanya",
                accounts = all,
                accountId = toAccountId,
                onAccountChange = { toAccountId = it; errors.clear("to_account_id") },
                excludeAccountId = project.accountId,
                error = AccountError(errors.first("to_account_id"), tone = AccountTone.Income),
            )
            // Unlike the start-date pickers, this one also clears its server error on change.
            DatePickerField(
                label = "Tanggal pencatatan",
                value = dateText,
                onValueChange = {
                    dateText = it ?: return@DatePickerField
                    errors.clear("date")
                },
                icon = Icons.Rounded.CalendarToday,
                error = errors.first("date"),
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // In bold rows the label takes titleLarge and the ink color. Otherwise it uses bodyMedium
        // and muted.
        Text(
            label,
            style = if (bold) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
            color = if (bold) Kp.colors.ink else Kp.colors.muted,
            modifier = Modifier.weight(1f),
        )
        Text(value, style = (if (bold) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium).merge(num), color = Kp.colors.ink)
    }
}
