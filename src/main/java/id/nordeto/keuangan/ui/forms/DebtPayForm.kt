/*
 * Records one payment on a debt from a Compose form: paying it when the debt is payable, receiving
 * it otherwise. DebtPayForm loads the debt and its accounts, prefills the amount and account once
 * the data arrives, and validates locally before posting with an idempotency key. While an amount
 * is entered, previewSplit estimates its principal and remainder without the server, and SplitCard
 * displays them. nCicilan and sisaCicilan turn the installment list into quick-amount chips. The
 * key is renewed only after a successful post.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.data.DebtPayPayload
import id.nordeto.keuangan.data.NextDue
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

import java.math.BigInteger

import kotlin.math.max

import kotlinx.coroutines.launch

/** Pecah pembayaran menjadi (pokok, sisanya) secara proporsional pokok terhadap total, tanpa server. */
fun previewSplit(debt: Debt, amount: Long): Pair<Long, Long> {
    // A null principal, credit mode, or a principal at or above the total sends the whole amount
    // to principal.
    val principal = debt.principal
    // Mode credit, atau pokok tidak lebih kecil dari total: seluruh pembayaran masuk pokok.
    if (debt.mode == "credit" || principal == null || principal >= debt.total) {
        return amount to 0L
    }
    // The principal owed cumulatively after this payment, in proportion to principal over total;
    // BigInteger keeps the product from overflowing Long. Example: total 1,200,000, principal
    // 1,000,000, paid 0, amount 120,000 gives 100,000.
    val dueCum = (BigInteger.valueOf(debt.paid + amount) * BigInteger.valueOf(principal) / BigInteger.valueOf(debt.total)).toLong()
    // Capped by the amount and the unpaid principal, floored at 0 when principal is already ahead
    // of its share; the example yields 100,000 principal and 20,000 remainder.
    val pokok = max(0L, minOf(amount, dueCum - debt.principalPaid, principal - debt.principalPaid))
    return pokok to amount - pokok
}

/** Total n cicilan pertama yg belum lunas, dibatasi sisanya. */
internal fun nCicilan(debt: Debt, n: Int): Long? {
    // Open installments keep their list order and must still owe something, whatever their status.
    val open = debt.installmentList.filter { it.status != "paid" && it.status != "closed" && it.amount > it.paid }
    // Null when fewer than n are open, so the caller drops that chip.
    if (open.size < n) return null
    // The summed open parts never exceed the debt's remaining balance.
    return minOf(open.take(n).sumOf { it.amount - it.paid }, debt.remaining)
}

/** What is still open of the [next] installment: its amount less what is paid of it. */
internal fun sisaCicilan(debt: Debt, next: NextDue): Long =
    debt.installmentList.firstOrNull { it.no == next.no }?.let { it.amount - it.paid } ?: next.amount

/** Catat pembayaran hutang — Bayar (hutang) atau Terima (piutang). */
@Composable
fun DebtPayForm(
    container: AppContainer,
    user: CurrentUser,
    debtId: Int,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val loader = rememberLoader(debtId) { container.repository.call { loadDebtPay(this, debtId) } }

    var amount by rememberSaveable { mutableStateOf<Long?>(null) }
    var accountId by rememberSaveable { mutableStateOf<Int?>(null) }
    var dateText by rememberSaveable { mutableStateOf(hariIni().toString()) }
    var note by rememberSaveable { mutableStateOf("") }
    // Saveable so the one-time prefill is not repeated after recreation and does not overwrite
    // user edits.
    var ready by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    val errors = rememberFieldErrors("amount", "account_id", "date", "note")
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    val data = loader.value
    val debt = data?.debt
    val usable = data?.let { usableAccounts(it.accounts, user.id) }.orEmpty()
    // Before the debt loads, the form reads as a payment.
    val bayar = debt?.payable ?: true
    val verb = if (bayar) "Bayar" else "Terima"

    // Prefill sekali saat data masuk: nominal = cicilan berikutnya (jika terjadwal), akun = default.
    LaunchedEffect(data != null) {
        // The ready flag makes this run at most once per saved form state.
        if (data != null && !ready) {
            val next = data.debt.nextDue
            amount = if (data.debt.schedule != null && next?.no != null) {
                // Never prefill more than the debt's remaining balance, even if the installment's
                // open part is larger.
                minOf(sisaCicilan(data.debt, next), data.debt.remaining)
            } else {
                null // user ketik nominal bebas
            }
            accountId = defaultAccount(usable, user.id, data.debt.disbursement?.accountId)
            ready = true
        }
    }

    val title = when {
        debt?.schedule != null -> if (bayar) "Bayar cicilan" else "Terima cicilan"
        else -> if (bayar) "Bayar hutang" else "Terima pembayaran"
    }

    fun submit() {
        val current = debt ?: return
        errors.clear()
        val nominal = amount
        // Checks run in order and only the first failure is reported, so an empty amount hides a
        // missing account.
        when {
            nominal == null -> errors.reject("amount", "Isi nominalnya.")
            nominal <= 0 -> errors.reject("amount", "Nominal harus lebih dari 0.")
            nominal > current.remaining -> errors.reject("amount", "Sisanya tinggal ${rupiah(current.remaining)}.")
            accountId == null -> errors.reject("account_id", "Pilih akunnya.")
            else -> {
                // The account id cannot be null here, because the branch above rejects null. A
                // blank note is sent as null.
                val payload = DebtPayPayload(dateText, nominal, accountId!!, note.trim().ifEmpty { null })
                busy = true
                scope.launch {
                    // The key is renewed only on success, so a retry after a failure reuses the
                    // same key.
                    container.repository.call { postDebtPay(this, current, payload, key) }
                        .onSuccess { env ->
                            key.renew()
                            val hasil = env.data
                            // Only the first returned payment's number is shown in the message.
                            val code = hasil.payments.firstOrNull()?.no
                            val akhir = if (hasil.remaining == 0L) "Lunas." else "Sisa ${rupiah(hasil.remaining)}."
                            onDone("${current.counterparty}: ${if (current.payable) "dibayar" else "diterima"} ${rupiah(nominal)}${if (code != null) " · $code" else ""}. $akhir")
                        }
                        .onFailure { errors.fromServer(it) }
                    // Runs after either outcome, so the submit button is released after a failure
                    // too.
                    busy = false
                }
            }
        }
    }

    // Submitting is enabled only while the debt's status is "active".
    FormHost(
        title = title,
        subtitle = debt?.counterparty,
        submitLabel = amount?.takeIf { it > 0 }?.let { "$verb ${rupiah(it)}" } ?: verb,
        submitEnabled = debt?.status == "active",
        busy = busy,
        onSubmit = ::submit,
        onDismiss = onDismiss,
        error = errors.general,
    ) {
        FormData(loader) { loaded ->
            val item = loaded.debt
            // Pilihan nominal cepat, hanya tampil selama nominal belum diisi.
            val quickChips = if (item.schedule != null) {
                listOfNotNull(
                    item.nextDue?.let { sisaCicilan(item, it) }?.let { "Sisa cicilan ${rupiah(it)}" to minOf(it, item.remaining) },
                    nCicilan(item, 3)?.let { "3 cicilan pertama ${rupiah(it)}" to it },
                    "Semua ${rupiah(item.remaining)}" to item.remaining,
                )
            } else {
                listOf("Semua ${rupiah(item.remaining)}" to item.remaining)
            }

            // Non-digits are stripped. An empty or overflowing entry becomes null, which brings
            // the quick chips back.
            TextField(
                value = amount?.toString().orEmpty(),
                onValueChange = { text -> amount = text.filter(Char::isDigit).toLongOrNull() },
                label = "Nominal *",
                placeholder = "Rp",
                error = errors.of("amount"),
                keyboardType = KeyboardType.Number,
                chips = if (amount == null) quickChips else emptyList(),
                onChip = { amount = it },
            )
            // Rincian pembayaran; keterangan = bagian dari total kontrak.
            val value = amount
            // The breakdown appears only for a positive amount.
            if (value != null && value > 0) {
                val total = item.total
                // Rounds to the nearest whole percent of the contract total. For example, 100,000
                // of 1,200,000 is (10,000,000 + 600,000) / 1,200,000 = 8. A total of 0 leaves the
                // hint empty.
                val share = { part: Long -> if (total > 0) "${(part * 100 + total / 2) / total}% total hutang" else "" }
                val (pokok, bunga) = previewSplit(item, value)
                SplitCard(listOf(
                    Triple("Pokok", pokok, share(pokok)),
                    Triple("Bunga", bunga, share(bunga)),
                ))
            }
            // Shows no name when the chosen id is not among the usable accounts.
            Picker(
                value = usable.find { it.id == accountId }?.name,
                label = "Akun *",
                hint = if (bayar) "Sumber dana pembayaran" else "Tujuan penerimaan",
                options = usable.map { it.id to it.name },
                onPick = { accountId = it },
                error = errors.of("account_id"),
            )
            dateField(dateText, errors.of("date")) { dateText = it }
            TextField(
                value = note,
                onValueChange = { note = it },
                label = "Keterangan (opsional)",
                error = errors.of("note"),
            )
        }
    }
}

/** Panel rincian pembayaran: judul lalu satu baris per komponen dengan keterangannya. */
@Composable
internal fun SplitCard(rows: List<Triple<String, Long, String>>) {
    SoftCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Pembayaran ini terdiri dari",
                color = Kp.colors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            for ((label, value, hint) in rows) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The label's weight pushes the amount to the row's far end.
                    Row {
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            color = Kp.colors.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            rupiah(value),
                            color = Kp.colors.ink,
                            style = MaterialTheme.typography.titleMedium.merge(Num),
                        )
                    }
                    Text(hint, color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
