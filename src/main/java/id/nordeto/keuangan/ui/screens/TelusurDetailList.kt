/*
 * Lists transactions with dividers between rows; clicking a row stores that transaction's id in
 * the shared dibuka state.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.theme.Kp

// Panel daftar transaksi di TelusurDetail; klik membuka transaksi tersebut.
internal class TelusurDetailList(private val daftar: List<Transaction>, private val dibuka: MutableState<Int?>) {
    @Composable
    fun ColumnScope.Content() {
        daftar.forEachIndexed { i, t ->
            if (i > 0) HorizontalDivider(color = Kp.colors.line)
            // remember(t) keeps the same click lambda across recompositions while t is unchanged.
            TransactionRow(t, remember(t) { { dibuka.value = t.id } }, true)
        }
    }
}
