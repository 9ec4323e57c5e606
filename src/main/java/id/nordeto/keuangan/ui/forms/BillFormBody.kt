/*
 * Renders the body of the form for creating or editing a recurring bill, reading and writing
 * MutableState holders supplied by the caller and reporting per-field problems through
 * FieldErrors. Each edit writes its state and then touches the matching error key. Changing the
 * kind also resets the category and clears every error. When locked, kind and schedule appear only
 * as a summary note and their inputs are hidden. Category and account choices come from the
 * BillOptions passed to invoke, with categories created inside this form merged in.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.theme.Kp

import java.time.LocalDate

/**
 * Keeps no state of its own, so every value shown here lives in the caller's holders and must be
 * held across recompositions by the caller.
 */
internal class BillFormBody(
    private val locked: Boolean,
    private val nameState: MutableState<String>,
    private val errors: FieldErrors,
    private val container: AppContainer,
    private val canCreateCategory: Boolean,
    private val categoryIdState: MutableState<Int?>,
    private val amountState: MutableState<Long?>,
    private val tablet: Boolean,
    private val accountIdState: MutableState<Int?>,
    private val hasEndState: MutableState<Boolean>,
    private val endsTextState: MutableState<String>,
    private val far: LocalDate?,
    private val noteState: MutableState<String>,
    private val bill: Bill?,
    private val kindState: MutableState<String>,
    private val everyMonthsState: MutableState<Int>,
    private val startsTextState: MutableState<String>,
    private val createdState: MutableState<List<Category>>,
) {
    /**
     * Lets an instance be called as body(data); it emits its fields one after another with no
     * wrapping layout, so their arrangement comes from the caller's container.
     */
    @Composable operator fun invoke(data: BillOptions) {
            if (locked) {
                // Jenis dan jadwal terkunci: hanya ringkasannya yang ditampilkan.
                val arah = if (kindState.value == "in") "Pemasukan" else "Biaya"
                // Uses the label of the interval option whose value equals everyMonths,
                // lowercased; with no match the text is empty and the summary reads "Biaya · ,
                // mulai …".
                val frekuensi = INTERVAL_OPTIONS.firstOrNull {
                    it.value == everyMonthsState.value
                }?.label?.lowercase().orEmpty()
                FormNote(
                    "$arah · $frekuensi, mulai ${tanggal(startsTextState.value)}. " +
                        "Jenis dan jadwal terkunci karena sudah ada pembayaran. " +
                        "Untuk jadwal baru, isi tanggal selesai lalu buat tagihan baru."
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Jenis tagihan", style = MaterialTheme.typography.labelMedium, color = Kp.colors.ink)
                    // Mengganti jenis mengosongkan kategori dan semua pesan galat.
                    SegmentedChoice(
                        options = JENIS,
                        selected = kindState.value,
                        onSelect = { v ->
                            if (v != kindState.value) {
                                // Tapping the already selected segment skips this block, so the
                                // category and errors survive; only a real change resets them.
                                kindState.value = v
                                categoryIdState.value = null
                                errors.clear()
                            }
                        },
                    )
                    Text(
                        "Biaya: kita yang membayar, mis. listrik atau SPP. " +
                            "Pemasukan: kita yang menerima, mis. uang sewa kamar.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                }
            }

            // Only a kind of exactly "out" gets the expense examples; any other value shows the
            // income example.
            TextInput(
                label = "Nama tagihan",
                value = nameState.value,
                onChange = { nameState.value = it; errors.touch("name") },
                error = errors.of("name"),
                placeholder = if (kindState.value == "out") "mis. Listrik, Internet rumah, SPP sekolah" else "mis. Uang sewa kamar",
                maxLength = 80,
            )

            // Kategori yang baru dibuat di form ini ikut ditawarkan, tanpa duplikat id.
            val pilihanKategori = (data.categories + createdState.value).distinctBy { it.id }
            // distinctBy keeps the first item per id, so an entry in data.categories wins over a
            // created one with the same id. A newly created category is appended and selected at
            // once.
            CategoryField(
                container = container,
                kind = kindState.value,
                categories = pilihanKategori,
                selected = categoryIdState.value,
                canCreate = canCreateCategory,
                onSelect = { categoryIdState.value = it.id; errors.touch("category_id") },
                onCreated = {
                    createdState.value = createdState.value + it
                    categoryIdState.value = it.id
                    errors.touch("category_id")
                },
                error = errors.of("category_id"),
            )

            // Default, bukan ikatan: saat bayar angkanya bisa diubah.
            MoneyField(
                label = "Nominal biasanya",
                value = amountState.value,
                onChange = { amountState.value = it; errors.touch("amount") },
                error = errors.of("amount"),
                supporting = "Saat membayar boleh diubah bila angkanya berbeda.",
            )

            if (!locked) {
                // Takes two modifiers so the same schedule fields can sit side by side with equal
                // weight on a tablet or stack with plain modifiers elsewhere.
                val jadwal = @Composable { oftenModifier: Modifier, dateModifier: Modifier ->
                    BillScheduleFields(everyMonthsState, startsTextState, errors)(oftenModifier, dateModifier)
                }
                // A Row is used only on tablets, where each half gets weight 1f.
                if (tablet) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    jadwal(Modifier.weight(1f), Modifier.weight(1f))
                } else jadwal(Modifier, Modifier)
                // The hint names the start date's day of month, e.g. a start on the 31st gives
                // "Tanggal 31". Start text that does not parse falls back to 1.
                val hari = parseTanggal(startsTextState.value)?.dayOfMonth ?: 1
                Text(
                    "Tanggal $hari dipakai tiap periode; tanggal yang tidak ada " +
                        "di suatu bulan (mis. 31) digeser ke akhir bulan. " +
                        "Jatuh tempo pertama paling jauh setahun dari hari ini.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }

            // In the account field below, a null accountIdState is shown as the TANPA_AKUN option.
            // Selecting writes the option's value back unchanged, so choosing that option stores
            // TANPA_AKUN rather than null. Inactive accounts are left out and the rest are sorted
            // by name.
            HorizontalDivider(color = Kp.colors.line)
            Text("Pilihan lain", style = MaterialTheme.typography.titleLarge, color = Kp.colors.ink)

            // Opsi 0 berarti akun dipilih saat transaksi; sisanya akun yang aktif.
            OptionField(
                label = "Akun yang biasa dipakai",
                options = listOf(
                    Option(
                        TANPA_AKUN,
                        if (kindState.value == "in") "Pilih saat menerima" else "Pilih saat membayar",
                    ),
                ) + data.accounts.filter { it.isActive }.sortedBy { it.name }.map { Option(it.id, it.name) },
                selected = accountIdState.value ?: TANPA_AKUN,
                onSelect = { accountIdState.value = it; errors.touch("account_id") },
                error = errors.of("account_id"),
                supporting = "Hanya usulan; akun tetap bisa diganti saat ${if (kindState.value == "in") "menerima" else "membayar"}.",
            )

            // Turning the switch off leaves endsTextState untouched, so turning it on again shows
            // the earlier end date. The hint is shown only while the switch is off.
            SwitchRow(
                label = "Berhenti pada tanggal tertentu",
                hint = if (hasEndState.value) null else "Mati: berlaku terus sampai dinonaktifkan.",
                checked = hasEndState.value,
                onChecked = { hasEndState.value = it },
            )
            // While this branch shows, endsTextState and startsTextState must hold ISO dates such
            // as yyyy-MM-dd, because LocalDate.parse throws on other text. far must also be
            // non-null, or the !! throws. The start date is the earliest allowed end.
            if (hasEndState.value) {
                DateField(
                    label = "Selesai pada",
                    value = LocalDate.parse(endsTextState.value),
                    onChange = { endsTextState.value = it.toString(); errors.touch("ends_on") },
                    min = LocalDate.parse(startsTextState.value),
                    max = far!!,
                    error = errors.of("ends_on"),
                )
            }

            // Multi-line and without a maxLength here, unlike the name field's 80 characters.
            TextInput(
                label = "Catatan",
                value = noteState.value,
                onChange = { noteState.value = it; errors.touch("note") },
                placeholder = "mis. Nomor pelanggan PLN, nomor polis BPJS",
                singleLine = false,
                error = errors.of("note"),
            )

            // Shown only when no existing bill is being edited, i.e. while creating one.
            if (bill == null) InfoPlate("Belum ada uang yang bergerak. Jatuh temponya muncul di Kalender dan diingatkan ke HP.")
    }
}
