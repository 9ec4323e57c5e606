/*
 * Shared pieces for the money-entry forms: plain functions that filter, order and pick accounts
 * and turn them into dropdown options, plus small composables for balance previews, notes, a
 * labelled switch and a gate that waits for form data. usableAccounts keeps only active, usable
 * accounts, with the caller's own accounts first and the rest sorted by lowercased name.
 * defaultAccount only chooses among the list it is given, so feeding it that output keeps the
 * initial choice within selectable accounts. BalanceImpact and BalanceLine both draw nothing for a
 * null account, and FormData renders the form content only once its loader reports Ready.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.components.Async
import id.nordeto.keuangan.ui.components.ErrorBox
import id.nordeto.keuangan.ui.components.LoadingBox
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/** Opsi pilihan-tetap (dropdown) untuk kekerapan transaksi berulang, dalam bulan. */
val INTERVAL_OPTIONS = listOf(
    Option(1, "Tiap bulan"), Option(2, "Tiap 2 bulan"), Option(3, "Tiap 3 bulan"),
    Option(4, "Tiap 4 bulan"), Option(6, "Tiap 6 bulan"), Option(12, "Tiap tahun"),
)

/** Penampung galat per-kolom form, diingat antar-rekomposisi. */
@Composable
fun rememberFieldErrors(vararg shown: String): FieldErrors = remember { FieldErrors(shown.toSet()) }

/** Akun yang boleh dipilih di form: aktif dan tersedia, milik sendiri lebih dulu, lalu urut nama. */
fun usableAccounts(accounts: List<Account>, me: Int): List<Account> =
    accounts.filter { it.isActive && it.usable }
        .sortedWith(compareByDescending<Account> { it.ownerId == me }.thenBy { it.name.lowercase() })

/** Akun yang dipilih semula: akun [preferred] bila masih boleh dipakai; jika tidak, akun milik sendiri
 *  yang relevan (bukan tabungan/proyek), lalu akun relevan pertama, lalu akun pertama. */
fun defaultAccount(usable: List<Account>, me: Int, preferred: Int? = null): Int? =
    usable.firstOrNull { it.id == preferred }?.id
        ?: usable.filterNot { it.type == "tabungan" || it.type == "proyek" }
            .let { rows -> rows.firstOrNull { it.ownerId == me } ?: rows.firstOrNull() }?.id
        ?: usable.firstOrNull()?.id

/** Opsi dropdown akun: nama akun dengan saldonya sebagai keterangan. */
fun accountOptions(accounts: List<Account>): List<Option<Int>> = accounts.map {
    // Each account maps to one option in the same order: the id as value, the name as label and
    // the rupiah-formatted balance as trailing text.
    Option(
        value = it.id,
        label = it.name,
        trailing = rupiah(it.balance),
    )
}

/** Dampak sebuah transaksi terhadap saldo rekeningnya: `saldo-sekarang → saldo-jadinya`, plus baris
 *  peringatan saat hasilnya jadi negatif. */
@Composable
fun BalanceImpact(account: Account?, delta: Long?) {
    // Either value missing means nothing is emitted at all, rather than an empty box.
    if (account == null || delta == null) return
    // Delta is signed and added to the current balance; for example, a balance of 50000 with a
    // delta of -75000 gives -25000, which triggers the red figure and the warning below.
    val after = account.balance + delta
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Kp.colors.sunken, MaterialTheme.shapes.small)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the account label take the leftover width, so the amounts and arrow
            // stay together at the right end.
            Text("Saldo ${account.name}", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, modifier = Modifier.weight(1f).padding(end = 10.dp))
            // The current balance stays muted so the resulting balance to its right stands out.
            Text(rupiah(account.balance), style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.muted)
            Text("  →  ", style = MaterialTheme.typography.bodySmall, color = Kp.colors.faint)
            // Colour and weight change only when the result is strictly negative, so a result of
            // exactly zero is shown normally.
            Text(
                text = rupiah(after),
                style = MaterialTheme.typography.bodySmall.merge(Num),
                color = if (after < 0) Kp.colors.bad else Kp.colors.ink,
                fontWeight = if (after < 0) FontWeight.SemiBold else null,
            )
        }
        // Uses the same strictly-negative test as the amount above, so the warning line and the
        // red figure always appear together.
        if (after < 0) Text(
            text = "Saldo tidak cukup. Periksa nominal atau pilih akun lain.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.bad,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Saldo akun dalam satu baris. */
@Composable
fun BalanceLine(account: Account?) {
    // Same null guard as BalanceImpact: no account means no row.
    if (account == null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Kp.colors.sunken, MaterialTheme.shapes.small)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Saldo ${account.name}", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, modifier = Modifier.weight(1f).padding(end = 10.dp))
        // Unlike BalanceImpact, the single amount here uses the ink colour because there is no
        // second figure to contrast with.
        Text(rupiah(account.balance), style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.ink)
    }
}

/** Catatan kecil dalam form, dengan latar [background] dan warna teks [foreground]. */
@Composable
fun FormNote(text: String, background: Color = Kp.colors.sunken, foreground: Color = Kp.colors.ink) {
    // The colour defaults are read from Kp.colors when the composable runs, so callers can
    // override either one independently.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = foreground,
        modifier = Modifier
            .fillMaxWidth()
            .background(background, MaterialTheme.shapes.small)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/** Sakelar berlabel dengan petunjuk opsional; seluruh baris dapat disentuh untuk mengubahnya. */
@Composable
fun SwitchRow(label: String, hint: String?, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // The whole row is the touch target with the Switch role; a tap calls onChecked with the
    // opposite of checked, and the row never flips its own state, so the caller must feed the new
    // value back in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChecked),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted text column pushes the switch to the trailing edge, and the hint is added
        // only when it is not null.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
            hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted) }
        }
        // A null onCheckedChange leaves the switch display-only, so taps on it fall to the row's
        // toggleable and there is a single interactive element.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Kp.colors.canvas,
                checkedTrackColor = Kp.colors.ink,
                uncheckedThumbColor = Kp.colors.surface,
                uncheckedTrackColor = Kp.colors.lineStrong,
                uncheckedBorderColor = Kp.colors.lineStrong,
            ),
        )
    }
}

/** Tampilkan isi form setelah data [loader] siap; selama memuat atau saat galat, tampilkan kotak penggantinya. */
@Composable
fun <T> FormData(loader: Loader<T>, content: @Composable (T) -> Unit) {
    // Loading and failure show fixed-height boxes of 180 and 220 dp, the failure box retries
    // through loader.reload, and content runs only with a Ready value.
    when (val s = loader.state) {
        is Async.Loading -> LoadingBox(fill = false, height = 180.dp)
        is Async.Failed -> ErrorBox(message = s.message, onRetry = loader.reload, modifier = Modifier.height(220.dp))
        is Async.Ready -> content(s.value)
    }
}
