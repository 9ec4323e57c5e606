/*
 * Renders the body of a form for recording a payment on a debt record, reading the loaded debt and
 * writing user input into state holders that the caller supplies. Rendering stops early with a
 * short note when the record is not active. Otherwise it shows the next due instalment, an amount
 * field with quick-fill chips, a principal/interest preview that depends on the debt mode, an
 * account picker with its balance effect, and then date and note fields. Each edit calls
 * errors.touch with its field key, and errors.of reads back that field's error.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.screens.KwStatusLine
import id.nordeto.keuangan.ui.screens.KwTone
import id.nordeto.keuangan.ui.screens.kwKataJatuhTempo
import id.nordeto.keuangan.ui.screens.kwNadaTanggal
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.LocalDate

/**
 * Holds no state of its own: the MutableState holders belong to the caller and keep their values
 * across recompositions. bayar chooses the outgoing wording and the negative balance sign.
 * dateTextState must hold text that LocalDate.parse accepts, or rendering throws.
 */
internal class DebtPayContent(
        private val bayar: Boolean,
        private val usable: List<Account>,
        private val accountIdState: MutableState<Int?>,
        private val errors: FieldErrors,
        private val dateTextState: MutableState<String>,
        private val noteState: MutableState<String>,
        private val amountState: MutableState<Long?>,
) {
    /**
     * FlowRow needs the experimental layout opt-in.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
            loaded: DebtPayData,
    ) {
        val d = loaded.debt
        // Only status "active" shows the form; "settled" gets a paid-off note and any other status
        // gets a generic note.
        if (d.status != "active") {
            FormNote(if (d.status == "settled") "Sudah lunas." else "Catatan ini tidak berjalan lagi.")
            return
        }

        // Cicilan berikutnya yang jatuh tempo
        val n = d.nextDue

        // When no next due instalment exists, only the remaining balance is shown in a plain card.
        if (n != null) {
            val nada = kwNadaTanggal(n.dueOn, n.overdue)
            // The overdue tone switches the panel to the soft bad background, and the same tone
            // colours the status line.
            val bg = if (nada == KwTone.Lewat) Kp.colors.badSoft else Kp.colors.sunken
            Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(bg)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null instalment number means a single settlement, so it is labelled
                    // "Pelunasan".
                    val label = if (n.no != null) {
                        "Cicilan ${n.no} dari ${n.of}"
                    } else {
                        "Pelunasan"
                    }
                    // weight(1f) lets the label take the free width, which pushes the remaining
                    // amount to the right edge.
                    Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f), color = Kp.colors.ink)
                    Text(
                            "Sisa ${rupiah(d.remaining)}",
                            style = MaterialTheme.typography.bodyMedium.merge(Num),
                            color = Kp.colors.ink,
                    )
                }
                // The overdue count is appended only when more than one instalment is late; a
                // single late one is conveyed by the tone alone.
                KwStatusLine(
                        "${kwKataJatuhTempo(n.dueOn)} · ${
                            tanggalPanjang(
                                n.dueOn,
                            )
                        }" +
                                if (n.overdueCount > 1) " · ${n.overdueCount} cicilan lewat" else "",
                        tone = nada,
                )
            }
        } else {
            SoftCard(Modifier.fillMaxWidth()) {
                Text(
                        "Sisa ${rupiah(d.remaining)}",
                        style = MaterialTheme.typography.bodyMedium.merge(Num),
                        color = Kp.colors.ink,
                )
            }
        }

        // Besarannya ─────────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any typed change marks the amount field as touched, so its error can show.
            MoneyField(
                    label = "Nominal",
                    value = amountState.value,
                    onChange = {
                        amountState.value = it
                        errors.touch("amount")
                    },
                    error = errors.of("amount"),
            )

            // Example: with 1,000,000 remaining and a per-instalment amount of 300,000, the chips
            // are 300,000, 600,000 and 1,000,000. If two instalments were 1,200,000 they would not
            // be below the remaining amount and would be dropped. distinctBy keeps the first label
            // for equal amounts, so "1 cicilan" wins over "Lunasi semua" when they match.
            val presets: List<Pair<String, Long>> = buildList {
                // "2 cicilan" cuma masuk kalau masih di bawah sisanya; nominal kembar dibuang.
                if (d.schedule != null) {
                    // nCicilan is consulted only for scheduled debts, and a null result adds no
                    // chip.
                    nCicilan(d, 1)?.let { add("1 cicilan" to it) }
                    nCicilan(d, 2)?.takeIf { it < d.remaining }?.let { add("2 cicilan" to it) }
                }
                // Paying off the full remaining amount is always offered.
                add("Lunasi semua" to d.remaining)
            }.distinctBy { it.second }
            FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip overwrites the amount and touches the field the same way typing does.
                presets.forEach { (label, amount) ->
                    AssistChip(
                            onClick = {
                                amountState.value = amount
                                errors.touch("amount")
                            },
                            label = { Text(label) },
                    )
                }
            }
            // The hint states the same upper bound, the remaining amount, in both modes; only the
            // wording about partial payment differs.
            Text(
                    if (d.schedule != null) {
                        "Boleh lebih dari satu cicilan; kelebihannya " +
                                "menutup cicilan berikutnya. Paling banyak ${rupiah(d.remaining)}."
                    } else {
                        "Boleh sebagian atau sekaligus. Paling banyak ${
                            rupiah(
                                d.remaining,
                            )
                        }."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
            )
        }

        // Pratinjau pemecahan pokok/bunga ──────────────────────────────────────
        val jumlahPreview = amountState.value
        // The split preview needs a loan that has interest and a positive amount. A loan with
        // interest but an empty amount shows nothing here, and modes other than loan or credit
        // show no note.
        if (d.mode == "loan" &&
                        d.interestTotal > 0 &&
                        jumlahPreview != null &&
                        jumlahPreview > 0
        ) {
            // The amount is capped at the remaining balance before splitting. For example,
            // 2,000,000 typed against 1,500,000 remaining is previewed as 1,500,000.
            val (pokok, bunga) = previewSplit(d, minOf(jumlahPreview, d.remaining))
            SplitCard(
                    listOf(
                            Triple(
                                    "Pokok",
                                    pokok,
                                    if (bayar) "Bukan pengeluaran, hanya mengurangi hutang" else "Bukan pemasukan, hanya mengurangi piutang",
                            ),
                            Triple(
                                    if (bayar) "Bunga/biaya" else "Bunga/jasa",
                                    bunga,
                                    "${if (bayar) "Pengeluaran" else "Pemasukan"}${
                                        d.category?.let { " · $it" } ?: ""}",
                            ),
                    ),
            )
        } else if (d.mode == "credit") {
            // Credit payments are recorded wholly in the debt's category, and a dash is shown when
            // it has none.
            val arah = if (bayar) "pengeluaran" else "pemasukan"
            FormNote("Tercatat sebagai $arah di kategori ${d.category ?: "—"}.")
        } else if (d.mode == "loan" && d.interestTotal == 0L) {
            // An interest-free loan is all principal, so the note says it is neither expense nor
            // income.
            FormNote(
                    "Pengembalian pokok pinjaman — bukan ${if (bayar) "pengeluaran" else "pemasukan"}."
            )
        }

        // Akun ──────────────────────────────────────────────────────────────────
        OptionField(
                label = if (bayar) "Dibayar dari" else "Masuk ke akun",
                options = accountOptions(usable),
                selected = accountIdState.value ?: 0,
                onSelect = {
                    accountIdState.value = it
                    errors.touch("account_id")
                },
                error = errors.of("account_id"),
        )
        // The account is looked up in loaded.accounts, not in the usable list, so an id not found
        // there gives null. The amount is negated when bayar is set, so 250,000 is passed as
        // -250,000, and an empty amount passes null.
        BalanceImpact(
                loaded.accounts.firstOrNull { it.id == accountIdState.value },
                jumlahPreview?.let { if (bayar) -it else it },
        )

        // Tanggal & keterangan ──────────────────────────────────────────────────
        DateField(
                label = "Tanggal",
                value = LocalDate.parse(dateTextState.value),
                onChange = {
                    dateTextState.value = it.toString()
                    errors.touch("date")
                },
                error = errors.of("date"),
        )
        // The note is optional but still touches its key, so server-side errors for it can show.
        TextInput(
                label = "Keterangan",
                value = noteState.value,
                onChange = {
                    noteState.value = it
                    errors.touch("note")
                },
                placeholder = "mis. Transfer lewat bank",
                error = errors.of("note"),
                optional = true,
        )
    }
}
