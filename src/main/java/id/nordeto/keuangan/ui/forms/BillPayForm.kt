/*
 * Shows a form for paying or receiving one bill. It loads the bill with its periods and the usable
 * accounts, then fills in defaults once. Field state lives in saveable state that the user edits.
 * On submit it checks the fields locally, then sends a payload with an idempotency key through the
 * repository. On success it reports a one-line summary through onDone; on failure the server
 * errors are mapped back onto the fields. BillCard draws the bill header and a due-status pill for
 * the chosen open period.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPayPayload
import id.nordeto.keuangan.data.BillPeriod
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.screens.KwStatusPill
import id.nordeto.keuangan.ui.screens.KwTone
import id.nordeto.keuangan.ui.screens.kwKataJatuhTempo
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate

import kotlinx.coroutines.launch

/** Status periode sebagai teks singkat untuk pilihan periode. */
internal val STATUS_PERIODE = mapOf("overdue" to "lewat", "due" to "segera", "upcoming" to "nanti")

/**
 * The dueOn parameter only picks which period starts selected, and only if that period is still
 * open; otherwise the earliest open period is used.
 */
@Composable
fun BillPayForm(
    container: AppContainer,
    user: CurrentUser,
    billId: Int,
    /** Periode awal yang disorot; dipakai kalau masih terbuka. */
    dueOn: String?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The loader is keyed on billId, so a different billId triggers a fresh load instead of
    // reusing the old result.
    val load = rememberLoader(billId) {
        container.repository.call { loadBillPay(billId) }
    }
    // These values are saveable so edits survive recreation; the seeded flag stops the one-time
    // defaults from overwriting them afterwards.
    var due by rememberSaveable { mutableStateOf<String?>(null) }
    var billAmount by rememberSaveable { mutableStateOf<Long?>(null) }
    var accountId by rememberSaveable { mutableStateOf<Int?>(null) }
    // paidOn is kept as an ISO string because LocalDate.parse reads it back for the date field,
    // and it is only ever set from LocalDate.toString.
    var paidOn by rememberSaveable { mutableStateOf(hariIni().toString()) }
    var note by rememberSaveable { mutableStateOf("") }
    var seeded by rememberSaveable { mutableStateOf(false) }
    // saving uses plain remember, so after recreation the busy state starts false again.
    var saving by remember { mutableStateOf(false) }
    // The keys match the field names used by reject, of, touch and the server error mapping.
    val errors = rememberFieldErrors("due_on", "amount", "account_id", "date", "note")
    // The same key is reused for every retry until a submission succeeds.
    val idem = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    val form = load.value
    val bill = form?.bill
    // Hanya periode yang masih terbuka, urut jatuh tempo.
    val openPeriods = bill?.periods.orEmpty().filter { it.open }.sortedBy { it.dueOn }
    val accounts = form?.let { usableAccounts(it.accounts, user.id) }.orEmpty()
    // Only kind "in" counts as receiving; any other kind, and a bill that has not loaded yet, is
    // treated as paying.
    val receiving = bill?.kind == "in"
    val verb = if (receiving) "Terima" else "Bayar"

    // The key flips from false to true once the data arrives, so this runs when loading finishes.
    // The seeded check makes the defaults apply only once.
    LaunchedEffect(form != null) {
        if (form != null && !seeded) {
            // If dueOn matches no open period, or is null, the earliest open period is chosen. If
            // there are no open periods, due stays null and submitting fails with the period
            // error.
            due = openPeriods.firstOrNull { it.dueOn == dueOn }?.dueOn ?: openPeriods.firstOrNull()?.dueOn
            // Default nominal mengikuti nominal tagihan.
            billAmount = form.bill.amount
            accountId = defaultAccount(accounts, user.id, form.bill.accountId)
            seeded = true
        }
    }

    // Checks run in a fixed order and stop at the first failure, so at most one field error shows
    // per attempt. For example, with no period and no amount, only the period error appears.
    fun submit() {
        // If the bill has not loaded yet, the call returns silently and clears no errors.
        val b = bill ?: return
        errors.clear()
        val periode = due
        if (periode == null) {
            errors.reject("due_on", "Pilih periodenya.")
            return
        }
        val nominal = billAmount
        if (nominal == null) {
            errors.reject("amount", "Isi nominalnya.")
            return
        }
        // Zero and negative amounts are rejected here, before any network call.
        if (nominal <= 0) {
            errors.reject("amount", "Nominal harus lebih dari 0.")
            return
        }
        if (accountId == null) {
            errors.reject("account_id", "Pilih akunnya.")
            return
        }
        // A note that is blank after trimming is sent as null rather than as an empty string.
        val payload = BillPayPayload(
            dueOn = periode,
            date = paidOn,
            amount = nominal,
            accountId = accountId!!,
            note = note.trim().ifEmpty { null },
        )
        saving = true
        scope.launch {
            container.repository.call { submitBillPay(b, payload, idem) }
                .onSuccess { record ->
                    idem.renew()
                    val tx = record.data.transaction
                    val aksi = if (receiving) "diterima" else "dibayar"
                    // The message shows the amount and number from the server's transaction
                    // record, not the amount typed into the form.
                    onDone("${b.name} periode ${tanggal(payload.dueOn)} $aksi ${rupiah(tx.amount)} · ${tx.no}")
                }.onFailure {
                    errors.fromServer(it)
                }
            // This runs after either outcome, so the form becomes usable again after success and
            // after failure.
            saving = false
        }
    }
    // The submit label shows the amount when it is positive. For example, 150000 while paying
    // gives "Bayar " plus rupiah(150000); a null or zero amount falls back to the title text.
    FormHost(
        title = if (receiving) "Terima tagihan" else "Bayar tagihan",
        onDismiss = onDismiss,
        onSubmit = { submit() },
        busy = saving,
        error = errors.general,
        submitLabel = billAmount?.takeIf { it > 0 }?.let { "$verb ${rupiah(it)}" }
            ?: if (receiving) "Terima tagihan" else "Bayar tagihan",
        submitEnabled = bill != null && openPeriods.isNotEmpty() &&
            // Tagihan nonaktif tidak bisa dibayar.
            bill.isActive,
    ) {
        // Inside this block, data.bill is the loaded bill; the local bill below shadows the
        // nullable outer one.
        FormData(load) { data ->
            // Tanpa akun yang bisa dipakai, tagihan tidak bisa dibayar atau diterima.
            if (accounts.isEmpty()) NoPayableAccounts("membayar atau menerima tagihan")
            else {
                val bill = data.bill
                // The card gets no period, and so shows no pill, when due is null or no longer
                // matches an open period.
                BillCard(bill, openPeriods.firstOrNull { it.dueOn == due })

                // Periode tertutup tetap tampil, tetapi tidak bisa dipilih.
                ListPicker(
                    label = "Periode",
                    value = due?.let { d ->
                        val jatuh = tanggal(d)
                        // An open period shows its short status word, or the raw status when
                        // STATUS_PERIODE has no entry for it. Any other period is labelled as
                        // closed.
                        openPeriods.firstOrNull { it.dueOn == d }
                            ?.let { "$jatuh · ${STATUS_PERIODE[it.status] ?: it.status}" }
                            ?: "$jatuh · ditutup"
                    },
                    options = bill.periods.sortedBy { it.dueOn }.map { p ->
                        ListOption(
                            value = p.dueOn,
                            title = tanggal(p.dueOn),
                            supporting = if (p.open) STATUS_PERIODE[p.status] ?: p.status
                            else "${p.status.labelStatus()} · tidak bisa dibayar ulang",
                            enabled = p.open,
                        )
                    },
                    onSelect = { d ->
                        due = d
                    },
                    errorText = errors.of("due_on"),
                )

                // The hint text switches whenever the amount differs from the bill's recorded
                // amount, including when the field is emptied to null.
                MoneyField(
                    label = "Jumlah (Rp)",
                    value = billAmount,
                    onChange = {
                        billAmount = it
                        errors.touch("amount")
                    },
                    error = errors.of("amount"),
                    supporting = if (billAmount != bill.amount) {
                        "Tagihan ini catatannya ${rupiah(bill.amount)} — isi di sini kalau yang " +
                            "dibayarkan ternyata lain."
                    } else {
                        "Defaultnya nominal tagihan. Kalau kebetulan lebih atau kurang, isi nominal " +
                            "aslinya di sini."
                    },
                )

                DateField(
                    label = "Tanggal",
                    value = LocalDate.parse(paidOn),
                    onChange = {
                        paidOn = it.toString()
                        errors.touch("date")
                    },
                    error = errors.of("date"),
                )

                // The options are the same filtered account list used to pick the default account
                // during seeding.
                AccountPicker(
                    label = if (receiving) "Aliran rekening" else "Aliran dana",
                    selectedId = accountId,
                    onSelect = {
                        accountId = it
                        errors.touch("account_id")
                    },
                    errorText = errors.of("account_id"),
                    options = accounts,
                )

                OutlinedTextField(
                    value = note,
                    onValueChange = {
                        note = it
                        errors.touch("note")
                    },
                    label = { Text("Keterangan (opsional)") },
                    supportingText = errors.of("note")?.let { msg -> { Text(msg) } },
                    isError = errors.of("note") != null,
                    singleLine = false,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Draws the bill's name, category and lowercased schedule. A status pill is added only when a
 * period is given.
 */
@Composable
internal fun BillCard(bill: Bill, period: BillPeriod?) {
    SoftCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    bill.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = Kp.colors.ink,
                )
                Text(
                    "${bill.category} · ${bill.schedule.lowercase()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }
            period?.let {
                // Any status other than "overdue" or "due", including unknown values, gets the
                // Nanti tone.
                when (it.status) {
                    "overdue" -> KwStatusPill(kwKataJatuhTempo(it.dueOn), KwTone.Lewat)
                    "due" -> KwStatusPill(kwKataJatuhTempo(it.dueOn), KwTone.Segera)
                    else -> KwStatusPill(kwKataJatuhTempo(it.dueOn), KwTone.Nanti)
                }
            }
        }
    }
}
