/*
 * Shows an account's current balance and opening balance side by side as rupiah amounts, for
 * reading only. Below them, a note tells the user that wrong balances are fixed through
 * transactions. As a ColumnScope extension, it can only be called inside a Column.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/** Informational only: balances are not edited here. */
@Composable
fun ColumnScope.AccountBalanceContent(account: Account) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label's weight(1f) takes all the spare width, which pushes the amount to the row's
        // right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Saldo sekarang", modifier = Modifier.weight(1f),
                color = Kp.colors.ink, style = MaterialTheme.typography.titleMedium,
            )
            Text(
                rupiah(account.balance), color = Kp.colors.ink,
                style = MaterialTheme.typography.titleMedium.merge(Num),
            )
        }
        // The opening balance uses a muted label and bodyMedium, so it reads as secondary to the
        // current balance.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Saldo awal", modifier = Modifier.weight(1f),
                color = Kp.colors.muted, style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                rupiah(account.openingBalance), color = Kp.colors.ink,
                style = MaterialTheme.typography.bodyMedium.merge(Num),
            )
        }
        HorizontalDivider(color = Kp.colors.lineStrong)
        // The note says the balance is not changed here; if it is wrong, cancel the transaction or
        // record a correcting transaction.
        Text(
            "Saldo tidak diubah di sini. Bila keliru, batalkan transaksinya atau catat " +
                "transaksi koreksi.",
            color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall,
        )
    }
}
