/*
 * Builds the Reports tab: it picks a period, loads that period's summary and a window of monthly
 * cash flow, and lets the user open drill-down pages or share the data as CSV. The chosen period
 * is kept as text so it survives recreation, and each recomposition parses it back. The two
 * loaders feed the tab's content, its toolbar actions and the share sheet. A single sheet-state
 * value decides which bottom sheet is open. The drill-down page loads its own filtered
 * transactions and, for a single-month expense category, that month's budget line.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Budget
import id.nordeto.keuangan.data.CashflowMonth
import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.shareCsv
import id.nordeto.keuangan.ui.theme.Kp

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tab Laporan: periode (bulan, tiga bulan, tahun, rentang sendiri) dengan pembandingnya, tampilan
 * ringkasan/kategori/pemegang/arus kas, telusur kategori atau pemegang, muat ulang dan bagikan.
 */
@Composable
fun ReportsScreen(ctx: ScreenContext) {
    var periodeText by rememberSaveable { mutableStateOf(Periode.bulanan(YearMonth.now()).simpan()) }
    val periode = Periode.baca(periodeText)
    val setPeriode: (Periode) -> Unit = { periodeText = it.simpan() }
    // Number of months in the cash-flow window, passed to periode.arus; it starts at six.
    val monthsState = rememberSaveable { mutableStateOf(6) }
    // Key of the visible report view; it starts on the summary view.
    val viewState = rememberSaveable { mutableStateOf("ringkasan") }
    // Which sheet is open: "periode", "bagikan" or null for none. It uses plain remember, so an
    // open sheet is not restored after recreation.
    val lembarState = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the drill-down page in DetailHost below; setting it to null closes
    // it.
    val telusurState = remember { mutableStateOf<Telusur?>(null) }
    // Side shown in the category view; "out" (expenses) is the default, and the category view
    // treats any value except "in" as expenses.
    val sisiKategoriState = rememberSaveable { mutableStateOf("out") }
    // The share sheet closes on a tap, so its request runs in the screen's scope.
    val scope = rememberCoroutineScope()

    // The end is clipped to today (Periode.akhir).
    val from = periode.from.toString()
    val to = periode.akhir.toString()
    // Keyed on the period bounds and ctx.version, so changing the period or the version gives a
    // new load.
    val summary = rememberLoader(from, to, refresh = ctx.version) {
        ctx.container.repository.call { summary(from, to).data }
    }
    // The period maps the chosen month count to the last month and the number of months of the
    // cash-flow window. This window can differ from the period itself, which is why the cash-flow
    // loader has its own keys.
    val (end, months) = periode.arus(monthsState.value)
    val cashflow = rememberLoader(end, months, refresh = ctx.version) {
        ctx.container.repository.call { cashflow(end.toString(), months).data }
    }
    // Side padding shared by the content and the drill-down page.
    val edge = if (LocalAppLayout.current.isTablet) 24.dp else 16.dp

    // The host wraps the whole scaffold, so an open drill-down replaces the report list. Both
    // close paths clear telusurState.
    DetailHost(
        opened = telusurState.value,
        onClose = { telusurState.value = null },
        detail = { t -> TelusurDetailPage(t, ctx, edge) { telusurState.value = null } },
    ) {
        ScreenScaffold(
            title = "Laporan",
            ctx = ctx,
            subtitle = periode.teks,
            actions = { ReportsScreenActions(summary, cashflow, lembarState)(this) },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                ReportsScreenContent(
                    edge, periode, setPeriode, monthsState, cashflow, summary, viewState, lembarState,
                    telusurState, ctx, sisiKategoriState,
                )
            }
        }
    }

    // The sheets are drawn outside DetailHost and are driven only by lembarState. Any other value
    // shows no sheet. Picking a period also clears the state, so the sheet closes.
    when (lembarState.value) {
        "periode" -> PeriodeSheet(periode, onPick = { setPeriode(it); lembarState.value = null }, onDismiss = { lembarState.value = null })
        "bagikan" -> BagikanSheet(ctx, scope, periode, summary, cashflow, onDismiss = { lembarState.value = null })
    }
}

/** Lembar pilih periode: pilihan cepat, atau rentang tanggal sendiri. */
@Composable
private fun PeriodeSheet(periode: Periode, onPick: (Periode) -> Unit, onDismiss: () -> Unit) {
    val kini = YearMonth.now()
    // With no key, remember sets these fields only when the sheet first appears. A custom period
    // reopens with its own bounds; otherwise the range runs from the first of this month to today.
    var dari by remember { mutableStateOf(if (periode.jenis == "sendiri") periode.from else kini.atDay(1)) }
    var sampai by remember { mutableStateOf(if (periode.jenis == "sendiri") periode.akhir else hariIni()) }
    var salah by remember { mutableStateOf<String?>(null) }
    KpSheet(title = "Pilih periode", onDismiss = onDismiss) {
        Column {
            // Tapping a quick choice applies it at once, without the Apply button.
            listOf(
                "Bulan ini" to Periode.bulanan(kini),
                "Bulan lalu" to Periode.bulanan(kini.minusMonths(1)),
                "3 bulan terakhir" to Periode.tigaBulan(),
                "Tahun ini" to Periode.tahunan(kini.year),
                "Tahun lalu" to Periode.tahunan(kini.year - 1),
            ).forEachIndexed { i, (judul, p) ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(p) }.padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(judul, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink)
                        Text(p.teks, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = Kp.colors.muted)
                }
            }
        }
        Text("Rentang sendiri", style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink)
        DateField(label = "Dari", value = dari, onChange = { dari = it; salah = null })
        DateField(label = "Sampai", value = sampai, onChange = { sampai = it; salah = null }, min = dari)
        FormErrorText(salah)
        // Equal dates pass because isBefore is false for them, so a one-day range is allowed.
        KpButton(
            onClick = {
                if (sampai.isBefore(dari)) salah = "Tanggal akhir tidak boleh sebelum tanggal awal."
                else onPick(Periode("sendiri", dari, sampai))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Pakai rentang ini") }
    }
}

/** Baris CSV ringkasan periode. */
private fun ringkasanCsv(data: Summary, periode: Periode): List<List<Any?>> = buildList {
    // Uses the end date clipped to today, matching the range that was loaded.
    add(listOf("Periode", periode.from.toString(), periode.akhir.toString()))
    add(listOf("Pemasukan", data.income))
    add(listOf("Pengeluaran", data.expense))
    // Income minus expense; it can be negative.
    add(listOf("Selisih", data.income - data.expense))
    add(listOf("Saldo semua akun", data.balanceTotal))
    // The comparison rows are written only when the summary has a previous period.
    data.previous?.let {
        add(listOf("Pemasukan periode pembanding", it.income))
        add(listOf("Pengeluaran periode pembanding", it.expense))
    }
    // An empty list is a blank separator row between CSV sections.
    add(emptyList())
    add(listOf("Kategori", "Jenis", "Nominal", "Transaksi"))
    // Expense categories come first, then income categories, each sorted by amount from high to
    // low.
    data.expenseByCategory.sortedByDescending { it.amount }.forEach { add(listOf(it.name, "Pengeluaran", it.amount, it.count)) }
    data.incomeByCategory.sortedByDescending { it.amount }.forEach { add(listOf(it.name, "Pemasukan", it.amount, it.count)) }
    // The holder section and its separator are left out when no holder has expenses.
    if (data.expenseByHolder.isNotEmpty()) {
        add(emptyList())
        add(listOf("Pemegang", "Pengeluaran", "Transaksi"))
        data.expenseByHolder.forEach { add(listOf(it.name, it.amount, it.count)) }
    }
}

/** Baris CSV arus kas. */
private fun arusCsv(rows: List<CashflowMonth>): List<List<Any?>> =
    listOf(listOf("Bulan", "Pemasukan", "Pengeluaran", "Sisa", "Pinjaman masuk", "Pinjaman keluar")) +
        rows.map { listOf(it.month, it.income, it.expense, it.saved, it.financingIn, it.financingOut) }

/** Lembar bagikan: ringkasan, transaksi, dan arus kas periode ini sebagai CSV. */
@Composable
private fun BagikanSheet(
    ctx: ScreenContext,
    scope: CoroutineScope,
    periode: Periode,
    summary: Loader<Summary>,
    cashflow: Loader<List<CashflowMonth>>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val dari = periode.from.toString()
    val sampai = periode.akhir.toString()
    // Each entry is a title, a description and an action run when its row is tapped.
    val berkas = listOf(
        Berkas("Ringkasan ${periode.label}", "Pemasukan, pengeluaran, per kategori dan pemegang") {
            // Uses the summary already loaded for the screen, with no new request. If it has not
            // loaded yet, the user gets a notice instead of a file.
            val data = summary.value
            if (data == null) ctx.notify("Ringkasan belum termuat.")
            else shareCsv(context, "laporan-$dari-$sampai.csv", ringkasanCsv(data, periode))
        },
        Berkas("Transaksi ${periode.label}", "Semua transaksi pada periode ini") {
            // Unlike the other two entries, this one sends a new request for every transaction
            // between the period bounds. The CSV is built from the returned list, and an empty
            // list gives a notice instead.
            scope.launch {
                ctx.container.repository.call { transactions(dari, sampai) }
                    .onSuccess { list ->
                        if (list.data.isEmpty()) ctx.notify("Tidak ada transaksi untuk diekspor.")
                        else shareCsv(context, "transaksi-$dari-$sampai.csv", transactionCsv(list.data))
                    }
                    .onFailure { ctx.notify(it.message ?: "Gagal memuat transaksi.") }
            }
        },
        Berkas("Arus kas", "Pemasukan dan pengeluaran per bulan") {
            // The data is the cash-flow window, not the period, so the file name uses the first
            // and last month of the rows. A missing list and an empty list give the same notice.
            val rows = cashflow.value
            if (rows.isNullOrEmpty()) ctx.notify("Arus kas belum termuat.")
            else shareCsv(context, "arus-kas-${rows.first().month}-${rows.last().month}.csv", arusCsv(rows))
        },
    )
    KpSheet(title = "Bagikan laporan", onDismiss = onDismiss) {
        Column {
            berkas.forEachIndexed { i, (judul, ket, aksi) ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                Row(
                    Modifier.fillMaxWidth().clickable { aksi(); onDismiss() }.padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(judul, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink)
                        Text("$ket · CSV", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = Kp.colors.muted)
                }
            }
        }
    }
}

/**
 * Halaman telusur satu kategori atau pemegang: transaksinya pada periode itu, strip anggaran bila
 * periodenya sebulan, dan "Lihat di Transaksi".
 */
@Composable
private fun TelusurDetailPage(t: Telusur, ctx: ScreenContext, edge: Dp, close: () -> Unit) {
    val from = t.periode.from.toString()
    val to = t.periode.akhir.toString()
    // Keyed on the whole Telusur. The type, category and holder filters come from it, so a null
    // category or holder is passed as it is.
    val loader: Loader<List<Transaction>> = rememberLoader(t, refresh = ctx.version) {
        ctx.container.repository.call {
            transactions(from, to, type = t.arah, categoryId = t.kategoriId, holderId = t.pemegangId).data
        }
    }
    // Null unless the period is a single month. This switches off the budget strip for other
    // periods.
    val bulan = t.periode.bulan
    // The budget strip is for one expense category in a single month.
    val budget = rememberLoader<Budget?>(bulan, t.kategoriId, refresh = ctx.version) {
        // Gives a null budget without a request when the target is not one expense category in one
        // month.
        if (bulan == null || t.kategoriId == null || t.arah != "out") Result.success(null)
        else ctx.container.repository.call { budget(bulan.toString()).data }
    }.value
    // The category's line is shown only when it has a planned amount.
    val line = budget?.lines?.firstOrNull { it.categoryId == t.kategoriId && it.planned != null }
    // Newest date first; ties are ordered by id from high to low, so the order stays stable.
    val rows = loader.value?.sortedWith(compareByDescending<Transaction> { it.date }.thenByDescending { it.id })
    // Keyed on t, so switching the drill-down target closes any transaction that was open.
    val dibuka = remember(t) { mutableStateOf<Int?>(null) }
    DetailHost(
        opened = dibuka.value,
        onClose = { dibuka.value = null },
        detail = { id -> rows?.firstOrNull { it.id == id }?.let { TransactionDetailPage(it, ctx) } },
    ) {
        DetailScaffold(title = t.judul, subtitle = t.sub) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                TelusurDetailColumn(edge, t, line, loader, rows, bulan, close, ctx, dibuka)
            }
        }
    }
}
