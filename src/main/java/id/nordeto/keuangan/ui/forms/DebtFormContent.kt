/*
 * Draws a form for recording a debt or a receivable, either one step at a time or, when editing,
 * with all three steps at once. The class holds state objects and precomputed values (totalValue,
 * bunga, kali, cicilanTerakhir, usable) passed in by its caller; invoke reads and writes those
 * states during composition. Each field edit calls errors.touch with its own key, while choices
 * that reshape the form call errors.clear. stepState chooses the visible block, and this class
 * only ever decrements it, through the header's back action. Step 1 asks for kind, form,
 * counterparty and note; step 2 for principal, repayment method and its details plus a summary;
 * step 3 for start date, cash account and category, then a confirmation card.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate

/** Isi formulir hutang-piutang per langkah; saat mengedit, semua bagian tampil sekaligus. */
internal class DebtFormContent(
    private val editing: Boolean,
    private val stepState: MutableIntState,
    private val errors: FieldErrors,
    private val debt: Debt?,
    private val payable: Boolean,
    private val counterpartyState: MutableState<String>,
    private val loan: Boolean,
    private val noteState: MutableState<String>,
    private val principalState: MutableState<Long?>,
    private val everyMonthsState: MutableState<Int?>,
    private val firstDueTextState: MutableState<String>,
    private val today: LocalDate,
    private val totalState: MutableState<Long?>,
    private val hasDueState: MutableState<Boolean>,
    private val dueTextState: MutableState<String>,
    private val totalValue: Long?,
    private val bunga: Long,
    private val startedTextState: MutableState<String>,
    private val recordCashState: MutableState<Boolean>,
    private val usable: List<Account>,
    private val accountIdState: MutableState<Int?>,
    private val perluKategori: Boolean,
    private val container: AppContainer,
    private val arahKategori: String,
    private val canCreateCategory: Boolean,
    private val categoryIdState: MutableState<Int?>,
    private val kindState: MutableState<String>,
    private val modeState: MutableState<String>,
    private val caraState: MutableState<String>,
    private val installmentAmountState: MutableState<Long?>,
    private val installmentsTextState: MutableState<String>,
    private val cicilanTerakhir: LocalDate?,
    private val createdState: MutableState<List<Category>>,
    private val kali: Int?,
) {
    // Draws the blocks for the current step, or every block when editing; data supplies the
    // accounts and categories lists used in step 3.
    @Composable
    operator fun invoke(data: DebtOptions) {
        // Going back also clears every error, so messages from the later step do not linger on the
        // earlier one; the header is hidden while editing because no steps are shown then.
        if (!editing) StepHeader(stepState.intValue, back = { stepState.intValue--; errors.clear() })

        // Langkah 1 - jenis, bentuk, pihak dan keterangan.
        if (editing || stepState.intValue == 1) {
            // An existing record shows a locked summary instead of the kind and form choices, so
            // its amounts cannot be changed here.
            if (debt != null) {
                // The title comes from the options for the saved kind whose mode matches the saved
                // mode, falling back to the raw mode string; a null principal drops the " · pokok"
                // part through orEmpty.
                val title = bentukPilihan(debt.kind).firstOrNull { it.mode == debt.mode }?.title ?: debt.mode
                FormNote(
                    "$title · total ${rupiah(debt.total)}${debt.principal?.let { " · pokok ${rupiah(it)}" }.orEmpty()}. " +
                        "Jumlahnya terkunci — salah catat? Batalkan catatan ini lalu catat ulang.",
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Yang dicatat", color = Kp.colors.ink, style = MaterialTheme.typography.labelMedium)
                    // The category and errors are reset only when a different kind is picked;
                    // tapping the current kind keeps both.
                    SegmentedChoice(options = JENIS_HUTANG, selected = kindState.value, onSelect = { sel ->
                        if (sel != kindState.value) {
                            kindState.value = sel
                            categoryIdState.value = null
                            errors.clear()
                        }
                    })
                    Text(
                        if (payable) "Hutang: kita berutang ke pihak lain." else "Piutang: pihak lain berutang ke kita.",
                        color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Bentuknya", color = Kp.colors.ink, style = MaterialTheme.typography.labelMedium)
                    for (b in bentukPilihan(kindState.value)) {
                        RadioCard(modeState.value == b.mode, b) {
                            if (modeState.value != b.mode) {
                                // A new form clears the chosen category but, unlike a kind change,
                                // leaves the errors as they are.
                                modeState.value = b.mode
                                categoryIdState.value = null
                            }
                        }
                    }
                }
            }

            // The label and placeholder switch on payable, and the name is limited to 80
            // characters.
            TextInput(
                label = if (payable) "Berutang kepada" else "Yang berutang",
                value = counterpartyState.value,
                onChange = { counterpartyState.value = it; errors.touch("counterparty") },
                placeholder = if (payable) "mis. Bank, Dealer motor, Kakak" else "mis. Adik, Pelanggan katering",
                error = errors.of("counterparty"),
                maxLength = 80,
            )
            TextInput(
                label = "Keterangan", value = noteState.value,
                onChange = { noteState.value = it; errors.touch("note") },
                placeholder = if (loan) "mis. KPR rumah, Renovasi dapur" else "mis. Cicilan motor, Arisan",
                error = errors.of("note"),
            )
        }

        // Langkah 2 - jumlah dan pelunasan: pokok, cara pelunasan (cicilan/sekali), lalu rinciannya.
        if (editing || stepState.intValue == 2) {
            // Principal is asked only for loans on a new record; when editing, the locked note
            // above already shows it.
            if (loan && !editing) {
                MoneyField(
                    label = "Pokok pinjaman", value = principalState.value,
                    onChange = { principalState.value = it; errors.touch("principal") },
                    supporting = if (payable) "Uang yang benar-benar diterima." else "Uang yang benar-benar dipinjamkan.",
                    error = errors.of("principal"),
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Cara pelunasan", color = Kp.colors.ink, style = MaterialTheme.typography.labelMedium)
                // Picking a method clears all errors, even when the same option is tapped again.
                SegmentedChoice(options = CARA, selected = caraState.value, onSelect = { sel ->
                    caraState.value = sel
                    errors.clear()
                })
                Text(
                    if (caraState.value == "cicilan") "Cicilan tetap: jumlah dan tanggalnya sama tiap periode, dan diingatkan."
                    else "Sekali / bebas: dilunasi sekaligus atau sedikit-sedikit, dengan atau tanpa jatuh tempo.",
                    color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall,
                )
            }

            // Only the exact value "cicilan" shows the installment fields; any other value falls
            // to the one-time branch.
            if (caraState.value == "cicilan") {
                // Per cicilan × berapa kali, lalu interval dan tanggal cicilan pertama.
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MoneyField(
                        label = "Per cicilan", value = installmentAmountState.value,
                        onChange = { installmentAmountState.value = it; errors.touch("installment_amount") },
                        error = errors.of("installment_amount"),
                        modifier = Modifier.weight(1.3f),
                    )
                    // Non-digits are dropped and at most three characters are kept, so typing
                    // "1a2b" stores "12".
                    TextInput(
                        label = "Berapa kali", value = installmentsTextState.value,
                        onChange = { installmentsTextState.value = it.filter(Char::isDigit).take(3); errors.touch("installments") },
                        placeholder = "mis. 12",
                        keyboardType = KeyboardType.Number,
                        error = errors.of("installments"),
                        modifier = Modifier.weight(0.7f),
                    )
                }
                // A null interval is displayed as 1 without writing 1 back to everyMonthsState.
                OptionField(
                    "Tiap", INTERVAL_OPTIONS, everyMonthsState.value ?: 1,
                    { everyMonthsState.value = it }, error = errors.of("every_months"),
                )
                // LocalDate.parse needs ISO text and throws otherwise, so both date states must
                // hold yyyy-MM-dd; the callback writes it.toString(), which keeps that format. The
                // earliest date is the start date from step 3 and the latest is ten years after
                // today.
                DateField(
                    "Cicilan pertama", LocalDate.parse(firstDueTextState.value),
                    { firstDueTextState.value = it.toString(); errors.touch("first_due_on") },
                    min = LocalDate.parse(startedTextState.value), max = today.plusYears(10),
                    error = errors.of("first_due_on"),
                )
            } else {
                if (!editing) {
                    // A total is typed only outside installment mode and only on a new record.
                    MoneyField(
                        label = if (loan) "Total yang harus dikembalikan" else "Jumlah yang harus dilunasi",
                        value = totalState.value, onChange = { totalState.value = it; errors.touch("total") },
                        supporting = if (loan) "Pokok + bunga/biaya. Sama dengan pokok bila tanpa bunga." else null,
                        error = errors.of("total"),
                    )
                }
                // The hint appears only while the switch is off, to warn that an undated debt gets
                // no reminders.
                SwitchRow(
                    "Ada jatuh tempo pelunasan",
                    if (hasDueState.value) null else "Tanpa tanggal: tidak diingatkan dan tidak muncul di Kalender.",
                    hasDueState.value, { hasDueState.value = it },
                )
                // The due-date picker is shown only while the switch is on, with the same
                // start-date and ten-year bounds as the first installment.
                if (hasDueState.value) {
                    DateField(
                        "Jatuh tempo pelunasan", LocalDate.parse(dueTextState.value),
                        { dueTextState.value = it.toString(); errors.touch("due_on") },
                        min = LocalDate.parse(startedTextState.value), max = today.plusYears(10),
                        error = errors.of("due_on"),
                    )
                }
            }

            // Ringkasan total, bunga/biaya dan cicilan terakhir.
            if (totalValue != null && !editing) {
                // Each row is (label, value, flag), and the flag is true only on the total row.
                val rows = buildList {
                    add(Triple("Total dilunasi", rupiah(totalValue), true))
                    // The interest row is shown only for loans with a principal entered; a
                    // negative bunga such as -500000 gets the "lebih kecil dari pokok" suffix, and
                    // the card is flagged with warn.
                    if (loan && principalState.value != null) {
                        add(
                            Triple(
                                if (payable) "Bunga/biaya" else "Bunga/jasa",
                                rupiah(bunga) + if (bunga < 0) " — lebih kecil dari pokok" else "",
                                false,
                            )
                        )
                    }
                    // The last-installment date is turned back into ISO text for tanggal.
                    if (cicilanTerakhir != null) add(Triple("Cicilan terakhir", tanggal(cicilanTerakhir.toString()), false))
                }
                SummaryCard(rows, warn = bunga < 0)
            }
        }

        // Langkah 3 - tanggal mulai, akun, kategori, lalu kartu konfirmasi.
        if (editing || stepState.intValue == 3) {
            if (!editing) {
                // The start-date label depends on loan and payable: received, lent out, or a plain
                // start. The date has no bounds of its own, yet it serves as the minimum for both
                // step-2 date pickers.
                DateField(
                    when {
                        loan && payable -> "Tanggal pinjaman diterima"
                        loan -> "Tanggal uang dipinjamkan"
                        else -> "Tanggal mulai"
                    },
                    LocalDate.parse(startedTextState.value),
                    { startedTextState.value = it.toString(); errors.touch("started_on") },
                    error = errors.of("started_on"),
                )
            }

            // Pinjaman: pilihan mencatat uang pokok ke akun.
            if (loan && !editing) {
                // Toggling also touches account_id, so the account error is checked again whether
                // the account field shows or hides.
                SwitchRow(
                    label = if (payable) "Catat uang pinjaman masuk ke akun" else "Catat uang yang dipinjamkan keluar dari akun",
                    hint = if (recordCashState.value)
                        "Tercatat sebagai pinjaman, bukan ${if (payable) "pemasukan" else "pengeluaran"}. Matikan untuk " +
                            "pinjaman lama yang uangnya sudah bergerak sebelum memakai aplikasi."
                    else "Untuk pinjaman lama yang uangnya sudah bergerak sebelum dicatat di aplikasi.",
                    checked = recordCashState.value,
                    onChecked = { recordCashState.value = it; errors.touch("account_id") },
                )
                if (recordCashState.value) {
                    // A null account is passed as 0 to OptionField, and the list offered is usable
                    // rather than all accounts.
                    OptionField(
                        if (payable) "Masuk ke akun" else "Keluar dari akun",
                        accountOptions(usable),
                        accountIdState.value ?: 0,
                        { accountIdState.value = it; errors.touch("account_id") },
                        error = errors.of("account_id"),
                    )
                    // Dampak pokok pinjaman pada saldo akun yang dipilih.
                    val akun = data.accounts.firstOrNull { accountIdState.value != null && it.id == accountIdState.value }
                    // A payable loan adds the principal to the account, and a receivable subtracts
                    // it: lending 5000000 gives -5000000. A null principal passes null.
                    val dampak = principalState.value?.let { if (payable) it else -it } // +masuk kas hutang · −keluar piutang
                    BalanceImpact(akun, dampak)
                }
            }

            // Kategori pencatatan; daftar ditambah kategori yang baru dibuat di formulir ini.
            if (perluKategori) {
                // Loaded categories come first and distinctBy keeps the first entry with each id,
                // so a newly created category shows once even after the loaded list also holds it.
                val dipakai = (data.categories + createdState.value).distinctBy { it.id }
                CategoryField(
                    container = container, kind = arahKategori, categories = dipakai,
                    selected = categoryIdState.value,
                    canCreate = canCreateCategory,
                    onSelect = { categoryIdState.value = it.id; errors.touch("category_id") },
                    onCreated = { cat ->
                        createdState.value += cat
                        categoryIdState.value = cat.id
                        errors.touch("category_id")
                    },
                    label = when {
                        // Loans ask for an interest category; other debts ask for the category
                        // that each installment is recorded under, as an expense or as income.
                        loan && payable -> "Kategori bunga/biaya"
                        loan -> "Kategori bunga/jasa"
                        payable -> "Cicilan dicatat sebagai pengeluaran"
                        else -> "Pembayaran dicatat sebagai pemasukan"
                    },
                    error = errors.of("category_id"),
                    supporting = if (loan)
                        "Hanya bunga ${rupiah(bunga.coerceAtLeast(0))} yang dihitung di laporan; pokoknya tidak."
                    else "Setiap cicilan masuk kategori ini di laporan dan anggaran.",
                )
            }

            // The confirmation card needs totalValue, so it is hidden until a total is known, and
            // it is never shown while editing.
            if (!editing && totalValue != null) {
                val rows = buildList {
                    // The counterparty is trimmed, and a blank name shows as a dash.
                    add(Triple(if (payable) "Hutang ke" else "Piutang dari", counterpartyState.value.trim().ifEmpty { "—" }, false))
                    // The principal row appears only for loans that have a principal value.
                    if (loan) principalState.value?.let { add(Triple(if (payable) "Pokok diterima" else "Pokok dipinjamkan", rupiah(it), false)) }
                    // The installment row needs the cicilan method, a known count and a
                    // per-installment amount. Otherwise the card shows the repayment row, which
                    // uses hasDue and the due date even in cicilan mode.
                    if (caraState.value == "cicilan" && kali != null && installmentAmountState.value != null) {
                        add(Triple("Cicilan", "$kali × ${rupiah(installmentAmountState.value!!)}", false))
                    } else {
                        add(Triple("Pelunasan", if (hasDueState.value) tanggal(dueTextState.value) else "Bebas, tanpa jatuh tempo", false))
                    }
                    add(Triple("Total dilunasi", rupiah(totalValue), true))
                }
                // Unlike the step-2 summary, this card gets a title and no warn flag.
                SummaryCard(rows, "Yang akan disimpan")
            }
        }
    }

}
