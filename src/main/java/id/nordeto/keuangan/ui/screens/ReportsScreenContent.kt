/*
 * Renders the body of the reports screen for one period as a single scrolling column: a period
 * stepper and a view selector at the top, then one section chosen by the current view. All state
 * is hoisted, so the caller owns the period, view, months, sheet, drill-down and category-side
 * states, and this composable only reads them and writes them back on user actions. Each section
 * is built from the period and callbacks and then applied to the data that AsyncContent delivers.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CashflowMonth
import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.SegmentedChoice
import java.time.YearMonth

// Badan laporan satu periode: pemilih periode, pilihan tampilan, lalu isi
// tampilan yang dipilih.
@Composable
internal fun ReportsScreenContent(
    edge: Dp,
    periode: Periode,
    setPeriode: (Periode) -> Unit,
    monthsState: MutableState<Int>,
    cashflow: Loader<List<CashflowMonth>>,
    summary: Loader<Summary>,
    viewState: MutableState<String>,
    lembarState: MutableState<String?>,
    telusurState: MutableState<Telusur?>,
    ctx: ScreenContext,
    sisiKategoriState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = edge, end = edge, top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ——— Pemilih periode: panah menggeser periode, ketuk label membuka
        // lembar pilihan periode ———
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Arrows replace the period with one shifted a step either way, and forward is gated
            // by bolehMaju. Tapping the label writes "periode" into lembarState. Accessibility
            // texts say "month" only when the period kind is "bulan".
            PeriodeStepper(
                label = periode.label,
                onPrev = { setPeriode(periode.geser(-1)) },
                onNext = { setPeriode(periode.geser(1)) },
                canNext = periode.bolehMaju,
                onPick = { lembarState.value = "periode" },
                prevDesc = if (periode.jenis == "bulan") "Bulan sebelumnya" else "Periode sebelumnya",
                nextDesc = if (periode.jenis == "bulan") "Bulan berikutnya" else "Periode berikutnya",
            )
            // Writing viewState triggers recomposition, and the when below then swaps in the
            // chosen section.
            SegmentedChoice(options = TAMPILAN, selected = viewState.value, onSelect = { viewState.value = it })
        }

        // Null when already on the current month, so sections receive no jump-back action. For
        // example, viewing March while now is May gives a callback that sets May.
        val keBulanIni: (() -> Unit)? = if (periode != Periode.bulanan(YearMonth.now())) {
            { setPeriode(Periode.bulanan(YearMonth.now())) }
        } else null
        // One drill-down opener shared by three sections; it only stores the target in
        // telusurState.
        val buka: (Telusur) -> Unit = { telusurState.value = it }
        // Any view value other than the three listed falls through to the summary section. Only
        // "arus" reads the cashflow loader.
        when (viewState.value) {
            "arus" -> {
                if (periode.jenis == "bulan") {
                    // Rentang arus kas hanya dipilih untuk periode bulanan
                    SegmentedChoice(
                        options = listOf(6 to "6 bulan", 12 to "12 bulan"),
                        selected = monthsState.value,
                        onSelect = { monthsState.value = it },
                    )
                }
                // The section call returns a function, which is applied to the loaded month list.
                AsyncContent(cashflow) { ArusSection(periode, ctx, keBulanIni)(it) }
            }
            "pemegang" -> AsyncContent(summary) { PemegangSection(periode, ctx, buka)(it) }
            "kategori" -> AsyncContent(summary) { KategoriSection(periode, sisiKategoriState, keBulanIni, buka)(it) }
            else -> AsyncContent(summary) { RingkasanSection(periode, ctx, keBulanIni, viewState, buka)(it) }
        }
    }
}
