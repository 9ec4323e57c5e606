/*
 * Builds the scrollable detail column for one drill-down cell: a header card, an optional budget
 * strip, the transactions that make up the cell, and a button that jumps to the filtered
 * Transactions screen. The loader's async state picks which list branch is shown, while rows
 * supplies the items. So a Ready state with null rows renders as the empty message. dibuka is only
 * passed through to the list, so the caller keeps the state of which row is open.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.BudgetLine
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.TransactionFilter
import id.nordeto.keuangan.ui.components.Async
import id.nordeto.keuangan.ui.components.ErrorBox
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.LoadingBox
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.Panel
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.theme.Kp

import java.time.YearMonth

@Composable
internal fun TelusurDetailColumn(
    edge: Dp,
    telusur: Telusur,
    line: BudgetLine?,
    loader: Loader<List<Transaction>>,
    rows: List<Transaction>?,
    month: YearMonth?,
    close: (() -> Unit)?,
    context: ScreenContext,
    dibuka: MutableState<Int?>,
) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll)
            .padding(start = edge, top = 12.dp, end = edge, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // keluar is true only when arah equals "out" exactly; any other value, including different
        // casing, is treated as the incoming direction.
        val keluar = telusur.arah == "out"
        SoftCard(Modifier.fillMaxWidth()) {
            DetailHeader(keluar, telusur, rows)
        }

        // Strip anggaran — hanya muncul bila ada baris anggaran.
        if (line != null) {
            // A missing plan counts as zero, so lebih is then the whole actual amount: actual
            // 150000 with planned null gives 150000, and with planned 100000 gives 50000. A
            // negative result means spending stayed under plan.
            val plan = line.planned ?: 0L
            val lebih = line.actual - plan
            Panel(Modifier.fillMaxWidth()) {
                with(TelusurDetailBudget(line, plan, lebih)) { Content() }
            }
        }

        // Daftar transaksi penyusun.
        SectionTitle("Transaksi")
        // Loading and Failed share the same 200dp box height, and the error box gets loader.reload
        // so the user can retry from there.
        when (val s = loader.state) {
            is Async.Loading -> LoadingBox(Modifier.fillMaxWidth().height(200.dp))

            is Async.Failed -> ErrorBox(s.message, loader.reload, Modifier.fillMaxWidth().height(200.dp))

            is Async.Ready -> {
                val daftar = rows ?: emptyList()
                if (daftar.isEmpty()) {
                    Text("Tidak ada transaksi pada periode ini.", color = Kp.colors.muted, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Panel(Modifier.fillMaxWidth()) {
                        with(TelusurDetailList(daftar, dibuka)) { Content() }
                    }
                    // Cancelled rows stay in the list; this note appears when at least one of them
                    // is present.
                    if (daftar.any { it.cancelled }) {
                        Text("Transaksi yang dibatalkan tidak dihitung.", color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Titik lompat ke halaman Transaksi yang tersaring ke sel ini.
        month?.let {
            // The button exists only when month is non-null. close runs before navigation so the
            // current panel is dismissed first. The month reaches the filter as
            // YearMonth.toString(), the year-month text form.
            KpOutlinedButton(
                onClick = {
                    close?.invoke()
                    context.showTransactions(
                        TransactionFilter(
                            categoryId = telusur.kategoriId,
                            holderId = telusur.pemegangId,
                            label = telusur.judul,
                            month = it.toString(),
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Lihat di Transaksi")
            }
        }
    }
}
