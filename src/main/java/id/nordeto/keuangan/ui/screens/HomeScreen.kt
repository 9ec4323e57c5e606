package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.DueItem
import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ReadOnlyNote
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.TransactionFilter
import id.nordeto.keuangan.ui.components.Async
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.ErrorBox
import id.nordeto.keuangan.ui.components.IconTile
import id.nordeto.keuangan.ui.components.IconTileGrid
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.LoadingBox
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.StatCard
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.namaBulan
import id.nordeto.keuangan.ui.rentangBulan
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.teksJatuhTempo
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

import java.time.YearMonth
import kotlin.math.abs

/**
 * Beranda: saldo semua akun, pemasukan/pengeluaran bulan ini dan selisihnya (angka hitungan
 * server), laju anggaran, yang jatuh tempo 14 hari ke depan, pintasan, dan transaksi terbaru.
 */
@Composable
fun HomeScreen(ctx: ScreenContext) {
    val bulan = YearMonth.now()
    val (from, to) = rentangBulan(bulan)
    val summary = rememberLoader(from, to, refresh = ctx.version) {
        ctx.container.repository.call { summary(from, to).data }
    }
    // Dues are a side panel: a failure (e.g. no permission) simply hides it.
    val dues = rememberLoader(ctx.version) { ctx.container.repository.call { dues(14).data } }.value
    val opened = remember { mutableStateOf<Int?>(null) }
    val edge = if (LocalAppLayout.current.isTablet) 24.dp else 16.dp

    DetailHost(
        opened = opened.value,
        onClose = { opened.value = null },
        detail = { id -> summary.value?.recent?.firstOrNull { it.id == id }?.let { TransactionDetailPage(it, ctx) } },
    ) {
        ScreenScaffold(
            title = "Beranda",
            ctx = ctx,
            org = LocalReference.current.organization,
            actions = { RecordButton(ctx) { ctx.openForm(FormRequest.NewTransaction()) } },
        ) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                    .padding(start = edge, end = edge, top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Halo, ${ctx.user.name}", style = MaterialTheme.typography.titleLarge, color = Kp.colors.ink)
                ReadOnlyNote()
                when (val s = summary.state) {
                    Async.Loading -> LoadingBox(fill = false)
                    is Async.Failed -> ErrorBox(s.message, summary.reload, fill = false)
                    is Async.Ready -> HomeFigures(s.value, bulan, ctx)
                }
                if (ctx.canRecord && !ctx.readOnly) {
                    KpButton(onClick = { ctx.openForm(FormRequest.NewTransaction()) }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Outlined.Add, contentDescription = null)
                        Text("Catat transaksi")
                    }
                }
                dues?.let { DueSection(it, ctx) }
                Shortcuts(ctx, dues.orEmpty())
                summary.value?.recent?.takeIf { it.isNotEmpty() }?.let { recent ->
                    Column {
                        SectionTitle(
                            "Transaksi terbaru",
                            actionLabel = if (Dest.Transactions in ctx.destinations) "Lihat semua" else null,
                            onAction = { ctx.showTransactions(TransactionFilter(month = bulan.toString())) },
                        )
                        Column(Modifier.fillMaxWidth().background(Kp.colors.surface, MaterialTheme.shapes.medium)) {
                            recent.take(5).forEachIndexed { i, t ->
                                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                                TransactionRow(t, { opened.value = t.id }, true)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Angka bulan ini: saldo, pemasukan, pengeluaran, selisih, lalu laju anggaran. */
@Composable
private fun HomeFigures(data: Summary, bulan: YearMonth, ctx: ScreenContext) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        KasHeroCard(
            label = "Saldo semua akun",
            value = rupiah(data.balanceTotal),
            caption = "Per ${tanggal(data.period.to)}",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("Pemasukan ${namaBulan(bulan).substringBefore(' ')}", rupiah(data.income), Modifier.weight(1f), valueColor = Kp.colors.good)
            StatCard("Pengeluaran", rupiah(data.expense), Modifier.weight(1f))
        }
        val selisih = data.income - data.expense
        StatCard(
            "Selisih bulan ini",
            (if (selisih < 0) "\u2212" else "+") + rupiah(abs(selisih)),
            Modifier.fillMaxWidth(),
            valueColor = if (selisih < 0) Kp.colors.bad else Kp.colors.ink,
        )
        val rencana = data.budget?.planned ?: 0L
        if (rencana > 0L) {
            BudgetPace(
                terpakai = data.expense,
                rencana = rencana,
                month = bulan,
                onDetail = if (Dest.Budget in ctx.destinations) ({ ctx.navigate(Dest.Budget) }) else null,
            )
        }
    }
}

/** Daftar jatuh tempo: yang lewat lebih dulu; ketuk membuka Tagihan rutin atau Hutang & piutang. */
@Composable
private fun DueSection(items: List<DueItem>, ctx: ScreenContext) {
    Column {
        SectionTitle("Jatuh tempo 14 hari")
        if (items.isEmpty()) {
            Text("Tidak ada tagihan atau cicilan dalam 14 hari.", style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted)
            return@Column
        }
        Column(Modifier.fillMaxWidth().background(Kp.colors.surface, MaterialTheme.shapes.medium)) {
            items.sortedWith(compareByDescending<DueItem> { it.overdue }.thenBy { it.dueOn }).take(6).forEachIndexed { i, d ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                val tujuan = if (d.source == "bill") Dest.Bills else Dest.Debts
                val bisa = tujuan in ctx.destinations
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (bisa) Modifier.clickable { ctx.navigate(tujuan) } else Modifier)
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(d.title, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOfNotNull(d.subtitle.ifBlank { null }, d.installment?.let { "cicilan $it" }, teksJatuhTempo(d.dueOn)).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (d.overdue) Kp.colors.bad else Kp.colors.muted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        (if (d.direction == "in") "+" else "") + rupiah(d.amount),
                        style = MaterialTheme.typography.bodyLarge.merge(Num),
                        color = if (d.direction == "in") Kp.colors.good else Kp.colors.ink,
                    )
                }
            }
        }
    }
}

/** Pintasan ke bagian yang boleh dibuka; tagihan dan hutang diberi lencana yang lewat jatuh tempo. */
@Composable
private fun Shortcuts(ctx: ScreenContext, dues: List<DueItem>) {
    val pilihan = listOf(Dest.Accounts, Dest.Bills, Dest.Debts, Dest.Budget, Dest.Calendar, Dest.Projects, Dest.Categories, Dest.Reports)
        .filter { it in ctx.destinations }
    if (pilihan.isEmpty()) return
    val tiles = pilihan.map { d ->
        val mendesak = when (d) {
            Dest.Bills -> dues.count { it.overdue && it.source == "bill" }
            Dest.Debts -> dues.count { it.overdue && it.source != "bill" }
            else -> 0
        }
        IconTile(label = d.label, icon = d.icon, badge = mendesak.takeIf { it > 0 }, onClick = { ctx.navigate(d) })
    }
    Column {
        SectionTitle("Pintasan")
        IconTileGrid(tiles)
    }
}
