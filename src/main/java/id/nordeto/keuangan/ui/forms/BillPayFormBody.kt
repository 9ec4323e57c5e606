/*
 * Renders the payment form for a loaded bill, reading and writing state holders that the caller
 * owns. Each field's callback writes its state and calls errors.touch with that field's key, and
 * the field shows errors.of for the same key. The fields appear only when the bill is active and
 * has at least one open period; otherwise a single note says why. isIncome switches the labels and
 * the sign of the balance change.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.BillPeriod
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.theme.Kp

import java.time.LocalDate

/** Setelah tagihan dimuat: pilih periode, nominal, akun, tanggal, dan keterangan. */
@Composable
internal fun BillPayFormBody(
    loaded: BillPayData,
    openPeriods: List<BillPeriod>,
    isIncome: Boolean,
    usable: List<Account>,
    periodState: MutableState<String>,
    amountState: MutableState<Long?>,
    accountIdState: MutableState<Int?>,
    dateTextState: MutableState<String>,
    noteState: MutableState<String>,
    errors: FieldErrors,
) {
    val bill = loaded.bill
    // If periodState holds a dueOn that matches no open period, such as an empty string, this is
    // null and BillCard receives null.
    val selectedPeriod = openPeriods.firstOrNull { it.dueOn == periodState.value }

    BillCard(bill, selectedPeriod)

    // Both conditions must hold, so an active bill with no open periods still gets the note.
    if (bill.isActive && openPeriods.isNotEmpty()) {
        OptionField(
            label = "Periode",
            options = openPeriods.map {
                // The option key is the period's dueOn string, so selection and the lookup above
                // both match on that string.
                Option(it.dueOn, tanggal(it.dueOn), trailing = STATUS_PERIODE[it.status])
            },
            selected = periodState.value,
            onSelect = { periodState.value = it; errors.touch("due_on") },
            error = errors.of("due_on"),
            supporting = if (openPeriods.size > 1)
                "${openPeriods.size} periode terbuka. Yang paling lama dipilih dulu."
            else null,
        )

        // A null amount differs from bill.amount, so it shows the bill's nominal rather than the
        // prefilled hint.
        MoneyField(
            label = "Nominal",
            value = amountState.value,
            onChange = { amountState.value = it; errors.touch("amount") },
            supporting = if (amountState.value == bill.amount) "Terisi dari nominal tagihan. Ubah bila angka di struk berbeda."
            else "Nominal tagihan ${rupiah(bill.amount)}",
            error = errors.of("amount"),
        )

        // Label akun mengikuti arah uang: masuk atau keluar.
        OptionField(
            label = if (isIncome) "Masuk ke akun" else "Dibayar dari",
            options = accountOptions(usable),
            selected = accountIdState.value ?: 0,
            onSelect = { accountIdState.value = it; errors.touch("account_id") },
            error = errors.of("account_id"),
        )
        // Dampak ke saldo akun yang dipilih; negatif bila uang keluar.
        val chosen = loaded.accounts.firstOrNull { it.id == accountIdState.value }
        // The delta is null while the amount is empty. For example, 50000 as an expense gives
        // -50000, and as income it gives 50000.
        val delta = amountState.value?.let { if (isIncome) it else 0L - it }
        // The account is looked up in loaded.accounts, not usable, so it is null when no id is
        // selected or the id is missing.
        BalanceImpact(account = chosen, delta = delta)

        // LocalDate.parse throws on non-ISO text, so dateTextState must start as an ISO date.
        // Writing back with toString keeps that format.
        DateField(
            label = if (isIncome) "Tanggal diterima" else "Tanggal bayar",
            value = LocalDate.parse(dateTextState.value),
            onChange = { dateTextState.value = it.toString(); errors.touch("date") },
            error = errors.of("date"),
        )

        TextInput(
            label = "Keterangan",
            value = noteState.value,
            onChange = { noteState.value = it; errors.touch("note") },
            helper = "mis. Transfer lewat bank",
            error = errors.of("note"),
            singleLine = true,
        )

        Text(
            "Tercatat sebagai ${if (isIncome) "Pemasukan" else "Pengeluaran"} di kategori ${bill.category}.",
            modifier = Modifier.fillMaxWidth(),
            color = Kp.colors.muted,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    } else {
        // The inactive check comes first, so an inactive bill shows that message even when it has
        // open periods.
        FormNote(
            if (!bill.isActive) "Tagihan ini nonaktif. Aktifkan lagi dari rinciannya untuk membayar."
            else "Tidak ada periode yang terbuka.",
        )
    }
}
