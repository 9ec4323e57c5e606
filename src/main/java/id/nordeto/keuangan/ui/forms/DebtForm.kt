/*
 * Records a new debt or receivable through a three-step wizard, or edits an existing one with
 * every section on a single page and its amount locked. DebtForm keeps each field in saveable
 * state and works out the total, the interest and the last installment date again on every
 * recomposition. periksa checks one step at a time. On the last step the form builds a DebtPayload
 * or a DebtUpdatePayload and sends it through container.repository. If the server rejects a field
 * that belongs to an earlier step, the wizard goes back to that step. The state holders and
 * derived values go to DebtFormContent, which draws the steps. StepHeader, RadioCard and
 * SummaryCard are small shared pieces.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.data.DebtPayload
import id.nordeto.keuangan.data.DebtUpdatePayload
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.LocalDate
import kotlinx.coroutines.launch
import id.nordeto.keuangan.ui.components.RadioCard as PilihanKartu
import id.nordeto.keuangan.ui.components.StepHeader as LangkahHeader

/** Jenis catatan hutang-piutang. Bukan jenis tagihan ("out"/"in"). */
internal val JENIS_HUTANG = listOf(
    "payable" to "Hutang",
    "receivable" to "Piutang",
)

/** Cara pelunasan: cicilan tetap, atau sekali / bebas. */
internal val CARA = listOf(
    "cicilan" to "Cicilan tetap",
    "sekali" to "Sekali / bebas",
)

/** Bentuk catatan yang bisa dipilih untuk [kind]. */
internal fun bentukPilihan(kind: String): List<Bentuk> = if (kind == "payable") {
    // Wording for a payable, where the user is the borrower. Both lists use the same values "loan"
    // and "credit", so a chosen mode stays valid when the kind changes.
    listOf(
        Bentuk("loan", "Pinjaman uang", "Uang diterima lalu dikembalikan, mis. KPR, pinjaman bank atau keluarga."),
        Bentuk("credit", "Kredit barang / tunggakan", "Barang atau jasa yang dibayar belakangan, mis. cicilan motor, paylater."),
    )
} else {
    // Any kind other than "payable" gets the lending wording, not only "receivable".
    listOf(
        Bentuk("loan", "Meminjamkan uang", "Uang keluar dari akun dan dikembalikan nanti."),
        Bentuk("credit", "Penjualan / jasa belum dibayar", "Pihak lain membayar belakangan, mis. pelanggan katering."),
    )
}

/**
 * The number of wizard steps. submit moves forward until stepState reaches it, and lastStep
 * compares against it. It must match the number of titles in JUDUL_LANGKAH.
 */
private const val LANGKAH = 3

private val JUDUL_LANGKAH = listOf("Jenis dan pihaknya", "Jumlah dan pelunasan", "Tanggal dan pencatatan")

/** Judul langkah wizard dengan tombol kembali mulai langkah kedua. */
@Composable
internal fun StepHeader(step: Int, back: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Titles are indexed by step - 1. A step outside 1..3 gets an empty title instead of
        // throwing.
        LangkahHeader(JUDUL_LANGKAH.getOrElse(step - 1) { "" }, step, LANGKAH)
        // There is no back button on step 1.
        if (step > 1) KpTextButton(onClick = back) { Text("‹ Kembali") }
    }
}

/** Kartu pilihan satu [Bentuk]. */
@Composable
internal fun RadioCard(selected: Boolean, b: Bentuk, onClick: () -> Unit) {
    // The shared component is imported as PilihanKartu because this function reuses the name
    // RadioCard. Only the Bentuk's title and hint are shown.
    PilihanKartu(title = b.title, selected = selected, onClick = onClick, hint = b.hint)
}

/** Ringkasan baris (label, nilai, tebal); [warn] mewarnai nilai yang tebal sebagai peringatan. */
@Composable
internal fun SummaryCard(rows: List<Triple<String, String, Boolean>>, title: String? = null, warn: Boolean = false) {
    SoftCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = Kp.colors.muted) }
            // Each row is a Triple of label, value and whether the value is bold.
            rows.forEach { (label, nilai, tebal) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = Kp.colors.muted, style = MaterialTheme.typography.bodyMedium)
                    // The value turns the bad colour only when warn is set, the row is not bold
                    // and the value contains an em dash. Bold rows keep ink even when warn is set.
                    Text(
                        nilai,
                        color = if (warn && !tebal && nilai.contains("—")) Kp.colors.bad else Kp.colors.ink,
                        style = MaterialTheme.typography.bodyMedium.merge(Num),
                        fontWeight = if (tebal) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * Catat hutang/piutang baru (3 langkah) atau ubah yang ada ([debt] tidak null: semua bagian
 * sekaligus, jumlahnya terkunci). [date] dari kalender menjadi cicilan pertama atau pelunasan bila
 * jatuh setelah hari ini.
 */
@Composable
fun DebtForm(
    container: AppContainer,
    user: CurrentUser,
    kind: String,
    date: String?,
    debt: Debt?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Later branches check debt != null again next to editing so that debt's fields can be read
    // without a cast.
    val editing = debt != null
    val today = hariIni()
    val readOnly = LocalReadOnly.current
    // Keyed on user.id, so the options reload when the user changes. data is null while loading,
    // and submit does nothing until it arrives.
    val loader = rememberLoader(user.id) { container.repository.call { loadDebtOptions(this) } }
    val data = loader.value

    // A date after today is the first installment or settlement; otherwise one month from today.
    val later = parseTanggal(date)?.takeIf { it.isAfter(today) }
    // A calendar date after today is used as is. A date of today or earlier, or a missing or
    // unparseable one, gives today plus one month. plusMonths clamps to the month's end, so the
    // 31st plus one month becomes the last day of a shorter month.
    val firstDefault = (later ?: today.plusMonths(1)).toString()

    // rememberSaveable keeps the step and every field across recreation. stepState starts at 1
    // even when editing, but the edit path never reads it.
    val stepState = rememberSaveable { mutableIntStateOf(1) }
    val kindState = rememberSaveable { mutableStateOf(debt?.kind ?: kind) }
    val modeState = rememberSaveable { mutableStateOf(debt?.mode ?: "loan") }
    val counterpartyState = rememberSaveable { mutableStateOf(debt?.counterparty ?: "") }
    val noteState = rememberSaveable { mutableStateOf(debt?.note ?: "") }
    val principalState = rememberSaveable { mutableStateOf(debt?.principal) }
    val caraState = rememberSaveable {
        // An edited debt without a schedule opens as "sekali". Every new record starts as
        // "cicilan".
        mutableStateOf(if (debt != null && debt.schedule == null) "sekali" else "cicilan")
    }
    val installmentAmountState = rememberSaveable { mutableStateOf(debt?.schedule?.installmentAmount) }
    val installmentsTextState = rememberSaveable { mutableStateOf(debt?.schedule?.installments?.toString() ?: "") }
    val everyMonthsState = rememberSaveable { mutableStateOf<Int?>(debt?.schedule?.everyMonths ?: 1) }
    val startedTextState = rememberSaveable { mutableStateOf(debt?.startedOn ?: today.toString()) }
    val firstDueTextState = rememberSaveable { mutableStateOf(debt?.schedule?.firstDueOn ?: firstDefault) }
    // Seeded only for an edited debt without a schedule. A scheduled debt's total comes from the
    // amount per installment times the count.
    val totalState = rememberSaveable { mutableStateOf(if (debt?.schedule == null) debt?.total else null) }
    // When editing, this follows whether the debt has a due date. For a new record it is on only
    // when the calendar date falls after today.
    val hasDueState = rememberSaveable { mutableStateOf(if (debt != null) debt.dueOn != null else later != null) }
    val dueTextState = rememberSaveable { mutableStateOf(debt?.dueOn ?: firstDefault) }
    val recordCashState = rememberSaveable { mutableStateOf(true) }
    val accountIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val categoryIdState = rememberSaveable { mutableStateOf(debt?.categoryId) }
    // Plain remember, so categories created during this form are dropped if the Activity is
    // recreated.
    val createdState = remember { mutableStateOf<List<Category>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // The server field names this form can show errors for; fromServer fills them from a rejected
    // save.
    val errors = rememberFieldErrors(
        "counterparty", "note", "principal", "installment_amount", "installments", "every_months",
        "first_due_on", "total", "due_on", "started_on", "account_id", "category_id",
    )
    // The same key is sent on every retry of one new debt and renewed only after a successful
    // save.
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    // Stays empty until the options load.
    val usable = data?.let { usableAccounts(it.accounts, user.id) }.orEmpty()
    // Keyed on data != null, so it runs when the options arrive. It sets a default account only if
    // none is chosen, so an account restored after recreation is kept.
    LaunchedEffect(data != null) {
        if (data != null && accountIdState.value == null) accountIdState.value = defaultAccount(usable, user.id)
    }

    val payable = kindState.value == "payable"
    val loan = modeState.value == "loan"
    val cicilan = caraState.value == "cicilan"
    // Text that is zero, negative or not a number gives null.
    val kali = installmentsTextState.value.toIntOrNull()?.takeIf { it > 0 }
    // When editing, the saved total is used unchanged. With installments, the total is amount
    // times count, for example 500,000 × 12 = 6,000,000, and it is null if either is missing.
    // Otherwise it is the typed total.
    val totalValue: Long? = when {
        editing && debt != null -> debt.total
        cicilan -> installmentAmountState.value?.let { amount -> kali?.let { it * amount } }
        else -> totalState.value
    }
    // Interest is the total minus the principal, for example 6,000,000 − 5,000,000 = 1,000,000. A
    // missing principal counts as the total and gives 0, and credit always gives 0. A principal
    // above the total makes it negative.
    val bunga = if (loan) (totalValue ?: 0L) - (principalState.value ?: totalValue ?: 0L) else 0L
    val cicilanTerakhir = if (cicilan && kali != null) {
        // The first due date plus (count − 1) × interval months. For example, 4 installments every
        // 3 months ends 9 months after the first. The result is null if the first date does not
        // parse.
        parseTanggal(firstDueTextState.value)?.plusMonths(((kali - 1) * (everyMonthsState.value ?: 1)).toLong())
    } else null
    // Credit is recorded through its category; a loan only for its interest.
    val perluKategori = !loan || (if (editing) (debt?.interestTotal ?: 0L) > 0 else bunga > 0)
    val arahKategori = if (payable) "out" else "in"
    // Creating a category from the picker needs the permission and a writable session.
    val canCreateCategory = user.can("categories.manage") && !readOnly

    // Checks of one step; false when a field was rejected.
    fun periksa(step: Int): Boolean {
        // Each check stops at the first rejected field, so one call reports at most one error.
        if (step == 1 && counterpartyState.value.isBlank()) {
            errors.reject("counterparty", if (payable) "Isi kepada siapa berutang." else "Isi siapa yang berutang.")
            return false
        }
        if (step == 2) {
            val pokok = principalState.value
            // The principal is required only for a new loan, because editing locks the amount.
            if (loan && !editing && (pokok == null || pokok <= 0)) {
                errors.reject("principal", "Isi pokok pinjamannya.")
                return false
            }
            if (cicilan) {
                val per = installmentAmountState.value
                if (per == null || per <= 0) { errors.reject("installment_amount", "Isi nominal tiap cicilan."); return false }
                if (kali == null) { errors.reject("installments", "Isi berapa kali cicilannya."); return false }
                // This compares the date text, which orders correctly only while both values are
                // yyyy-MM-dd.
                if (firstDueTextState.value < startedTextState.value) {
                    errors.reject("first_due_on", "Cicilan pertama tidak boleh sebelum tanggal mulai.")
                    return false
                }
            } else {
                val total = totalState.value
                if (!editing && (total == null || total <= 0)) { errors.reject("total", "Isi jumlah yang harus dilunasi."); return false }
                // The due date is checked only when the user turned it on.
                if (hasDueState.value && dueTextState.value < startedTextState.value) {
                    errors.reject("due_on", "Jatuh tempo tidak boleh sebelum tanggal mulai.")
                    return false
                }
            }
        }
        if (step == 3) {
            // An account is needed only for a new loan whose cash movement is recorded.
            if (loan && !editing && recordCashState.value && accountIdState.value == null) {
                errors.reject("account_id", "Pilih akunnya.")
                return false
            }
            if (perluKategori && categoryIdState.value == null) {
                errors.reject("category_id", "Pilih kategorinya.")
                return false
            }
        }
        return true
    }

    fun submit() {
        // Taps are ignored while the options load or a save is running.
        if (data == null || busy.value) return
        errors.clear()
        // For a new record, only the current step is checked. Until the last step, a valid tap
        // moves forward and saves nothing.
        if (!editing) {
            val step = stepState.intValue
            if (!periksa(step)) return
            if (step < LANGKAH) {
                stepState.intValue = step + 1
                return
            }
            // The earlier steps again: a field changed after going back is caught here.
            if (!periksa(1) || !periksa(2)) return
        } else if (!periksa(1) || !periksa(2) || !periksa(3)) return

        // busy is set before launching, so a second tap during the save returns at the first
        // check.
        busy.value = true
        scope.launch {
            val nama = counterpartyState.value.trim()
            val note = noteState.value.trim().ifEmpty { null }
            // A category chosen earlier is dropped if the current kind and mode no longer need
            // one.
            val categoryId = if (perluKategori) categoryIdState.value else null
            val result = if (debt == null) {
                // Cash and account are sent only for loans that record cash. Schedule fields are
                // sent only for installments, and dueOn only for a one-off debt with a due date.
                // The 0 fallback for total is not reached once step 2's checks pass.
                val payload = DebtPayload(
                    kind = kindState.value,
                    mode = modeState.value,
                    counterparty = nama,
                    note = note,
                    total = totalValue ?: 0L,
                    principal = if (loan) principalState.value else null,
                    categoryId = categoryId,
                    startedOn = startedTextState.value,
                    recordCash = loan && recordCashState.value,
                    accountId = if (loan && recordCashState.value) accountIdState.value else null,
                    installments = if (cicilan) kali else null,
                    installmentAmount = if (cicilan) installmentAmountState.value else null,
                    firstDueOn = if (cicilan) firstDueTextState.value else null,
                    everyMonths = if (cicilan) everyMonthsState.value else null,
                    dueOn = if (!cicilan && hasDueState.value) dueTextState.value else null,
                )
                container.repository.call { submitNewDebt(this, payload, key) }
            } else {
                // Kind, mode, total, principal, start date and account are not sent, because an
                // edit cannot change them.
                val update = DebtUpdatePayload(
                    counterparty = nama,
                    note = note,
                    categoryId = categoryId,
                    installments = if (cicilan) kali else null,
                    installmentAmount = if (cicilan) installmentAmountState.value else null,
                    firstDueOn = if (cicilan) firstDueTextState.value else null,
                    everyMonths = if (cicilan) everyMonthsState.value else null,
                    dueOn = if (!cicilan && hasDueState.value) dueTextState.value else null,
                )
                container.repository.call { submitDebtUpdate(this, debt, update) }
            }
            result
                .onSuccess {
                    // Renewed only after success, so a failed save is retried with the same key.
                    if (debt == null) key.renew()
                    onDone(
                        if (debt == null) "${if (it.payable) "Hutang ke" else "Piutang dari"} ${it.counterparty} ${rupiah(it.total)} tersimpan."
                        else "Perubahan ${it.counterparty} tersimpan.",
                    )
                }
                .onFailure { err ->
                    errors.fromServer(err)
                    // A rejected field of an earlier step sends the wizard back there.
                    if (!editing) {
                        val satu = setOf("counterparty", "note")
                        val dua = setOf("principal", "installment_amount", "installments", "every_months", "first_due_on", "total", "due_on")
                        when {
                            // Step 1 is checked first, so errors in both steps go back to step 1.
                            // Errors only on account_id or category_id leave the wizard on step 3.
                            errors.fields.keys.any { it in satu } -> stepState.intValue = 1
                            errors.fields.keys.any { it in dua } -> stepState.intValue = 2
                        }
                    }
                }
            // Reset after both success and failure.
            busy.value = false
        }
    }

    // Editing always shows the final label. A new record shows "Lanjut" until step 3.
    val lastStep = editing || stepState.intValue == LANGKAH
    FormHost(
        title = when {
            editing -> "Ubah ${if (payable) "hutang" else "piutang"}"
            else -> "Catat hutang atau piutang"
        },
        onDismiss = onDismiss,
        onSubmit = ::submit,
        busy = busy.value,
        error = errors.general,
        subtitle = debt?.counterparty,
        submitLabel = if (lastStep) (if (editing) "Simpan perubahan" else "Simpan") else "Lanjut",
        submitEnabled = data != null,
    ) {
        // DebtFormContent is called first with the shared state and derived values, and the
        // function it returns is then called with the loaded options.
        FormData(loader) { options ->
            DebtFormContent(
                editing, stepState, errors, debt, payable, counterpartyState, loan, noteState,
                principalState, everyMonthsState, firstDueTextState, today, totalState, hasDueState,
                dueTextState, totalValue, bunga, startedTextState, recordCashState, usable, accountIdState,
                perluKategori, container, arahKategori, canCreateCategory, categoryIdState, kindState,
                modeState, caraState, installmentAmountState, installmentsTextState,
                cicilanTerakhir, createdState, kali,
            )(options)
        }
    }
}
