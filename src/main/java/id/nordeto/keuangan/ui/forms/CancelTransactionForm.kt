/*
 * Shows a bottom sheet that previews what cancelling one transaction will do, lets the user pick a
 * cancellation date and sends the cancel request through the app container's repository. The
 * preview list, date state, busy flag, field errors and idempotency key are all local to the
 * composable. submit() reads the date and key, and its result either closes the flow through
 * onDone or fills the error state that the date field and general error text show. The busy flag
 * is shared by submit, both buttons and the sheet's dismiss handler.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.DatePayload
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.mainActionHeight
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.theme.Kp

import java.time.LocalDate

import kotlinx.coroutines.launch

/** Pratinjau akibat, tanggal pembatalan, idempotensi, dan error inline. */
@Composable
fun CancelTransactionForm(
    container: AppContainer,
    transaction: Transaction,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The earliest allowed date is the transaction's own date; if it cannot be parsed, today is
    // used, so min and the default both become today.
    val min = parseTanggal(transaction.date) ?: hariIni()
    // Kept as an ISO string so rememberSaveable can restore it. maxOf picks the transaction date
    // when it lies after today, so the default is never before min.
    var date by rememberSaveable { mutableStateOf(maxOf(hariIni(), min).toString()) }
    // Plain remember: the in-flight flag is not restored after recreation, and it blocks a second
    // submit and sheet dismissal while a request runs.
    var busy by remember { mutableStateOf(false) }
    val errors = rememberFieldErrors("date")
    // The same key is reused for every retry until a request succeeds.
    val idempotency = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()
    val nominal = rupiah(transaction.amount)

    // Icon/text pairs rebuilt on each recomposition from the transaction fields; the list order is
    // the display order.
    val aftermath = buildList {
        // Only "out" and "in" are matched, so any other type gets the transfer wording, with a
        // generic label when toAccount is null.
        val effect = when (transaction.type) {
            "out" -> "Saldo ${transaction.account} kembali bertambah $nominal."
            "in" -> "Saldo ${transaction.account} berkurang $nominal."
            else -> "$nominal kembali dari ${transaction.toAccount ?: "akun tujuan"} ke ${transaction.account}; kedua sisi pindah saldo ikut batal."
        }
        add(Icons.AutoMirrored.Outlined.Undo to effect)
        add(Icons.AutoMirrored.Outlined.MenuBook to "Transaksi tidak dihapus: tetap ada di buku kas bertanda “Dibatalkan”, ditambah catatan pembalik.")
        if (transaction.source?.type == "bill") {
            add(Icons.Outlined.EventRepeat to "Periode tagihan rutinnya terbuka lagi dan perlu dibayar ulang.")
        }
        // Only plain income or expense rows get this line; transfers, system and financing
        // transactions do not.
        if (transaction.type != "transfer" && !transaction.system && !transaction.financing) {
            add(Icons.Outlined.BarChart to "Tidak dihitung lagi di laporan dan anggaran.")
        }
    }

    // Clears old errors before sending, and busy is reset after either outcome so the form can be
    // retried.
    fun submit() {
        // Guards against a second launch even if a click lands before the button is shown as
        // disabled.
        if (busy) return
        errors.clear()
        busy = true
        scope.launch {
            container.repository.call {
                cancelTransaction(transaction.id, DatePayload(date), idempotency.value)
            }.onSuccess {
                // A new key is taken only after success; after a failure the old key stays, so a
                // retry repeats the same request identity.
                idempotency.renew()
                onDone("${transaction.no} dibatalkan. Saldonya sudah dikembalikan.")
            }.onFailure(errors::fromServer)
            busy = false
        }
    }

    // Swipe or outside dismissal is ignored while a request is running.
    KpSheet(title = "Batalkan transaksi?", onDismiss = { if (!busy) onDismiss() }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Summary line of number, note (or category when the note is blank or null) and
            // amount; listOfNotNull drops any null part.
            Text(
                listOfNotNull(transaction.no, transaction.note?.ifBlank { null } ?: transaction.category, nominal)
                    .joinToString(" · "),
                color = Kp.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(Kp.colors.sunken)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // Divider goes between rows only, so for example three effects give two dividers.
                aftermath.forEachIndexed { index, (icon, text) ->
                    if (index > 0) HorizontalDivider(color = Kp.colors.lineStrong)
                    Row(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(icon, null, Modifier.size(20.dp), tint = Kp.colors.ink)
                        Text(
                            text = text,
                            modifier = Modifier.weight(1f),
                            color = Kp.colors.ink,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // The string state is parsed back to a LocalDate for the picker, and min stops dates
            // before the transaction date.
            DateField(
                label = "Tanggal pembatalan",
                value = LocalDate.parse(date),
                onChange = {
                    date = it.toString()
                    errors.touch("date")
                },
                min = min,
                error = errors.of("date"),
            )
            Text(
                text = "Tidak bisa sebelum ${tanggal(transaction.date)} (tanggal transaksinya) dan tidak melewati hari ini. Sesudah dibatalkan, catat ulang yang benar.",
                color = Kp.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows errors that are not tied to the date field.
            FormErrorText(errors.general)

            KpButton(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().heightIn(min = mainActionHeight),
                enabled = !busy,
            ) {
                // Spinner stays in front of the label while the request is in flight.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Kp.colors.muted,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text("Batalkan transaksi")
            }
            // Calls onDismiss directly; only the enabled flag keeps it inactive while busy.
            KpOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Batal") }
        }
    }
}
