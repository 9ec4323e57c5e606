/*
 * Draws the report views that the Reports tab switches between: summary, categories, holders and
 * monthly cash flow. Each takes an already-loaded Summary or cash-flow list together with the
 * period. Tappable rows build a Telusur carrying the row's amount, count and total, and pass it to
 * the buka callback, which opens the drill-down page. Shares are shown as a percentage of the
 * period's expense or income total. A shared helper shows the "back to this month" button whenever
 * its callback is non-null.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.CashflowMonth
import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.EmptyState
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.components.StatCard
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import id.nordeto.keuangan.ui.theme.groupColor

import java.time.YearMonth
import kotlin.math.abs

/** Tombol kembali ke bulan ini; tidak tampil bila periode sudah bulan ini. */
@Composable
private fun KeBulanIni(keBulanIni: (() -> Unit)?) {
    // A null callback shows nothing; callers pass null when the period is already the current
    // month.
    keBulanIni?.let { KpTextButton(onClick = it) { Text("Kembali ke bulan ini") } }
}

/** Perubahan terhadap periode pembanding: "naik 12%" / "turun 5%" / "sama". */
private fun arahBanding(kini: Long, dulu: Long): String = when {
    // When the earlier value is zero or below, no percentage is computed: a positive current value
    // reads as having no baseline, otherwise as "sama". Otherwise the change is measured against
    // the earlier value. For example, kini 112 and dulu 100 gives "naik " followed by persen(12,
    // 100).
    dulu <= 0L -> if (kini > 0L) "belum ada pembanding" else "sama"
    kini == dulu -> "sama"
    kini > dulu -> "naik ${persen(kini - dulu, dulu)}"
    else -> "turun ${persen(dulu - kini, dulu)}"
}

/** Ringkasan periode: pemasukan, pengeluaran, selisih, pembanding, anggaran, pengeluaran teratas. */
@Composable
internal fun RingkasanView(
    data: Summary,
    periode: Periode,
    ctx: ScreenContext,
    keBulanIni: (() -> Unit)?,
    onKategori: () -> Unit,
    buka: (Telusur) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(periode.teks, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("Pemasukan", rupiah(data.income), Modifier.weight(1f), valueColor = Kp.colors.good)
            StatCard("Pengeluaran", rupiah(data.expense), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown as a minus sign (U+2212) plus the absolute amount, and coloured bad when
            // negative. For example, -50,000 shows "−" before rupiah(50000).
            val selisih = data.income - data.expense
            StatCard(
                "Selisih", (if (selisih < 0) "\u2212" else "") + rupiah(abs(selisih)), Modifier.weight(1f),
                valueColor = if (selisih < 0) Kp.colors.bad else Kp.colors.ink,
            )
            StatCard("Saldo semua akun", rupiah(data.balanceTotal), Modifier.weight(1f))
        }
        // Pembanding: periode sebelumnya dengan lebar yang sama.
        val banding = periode.pembanding()
        data.previous?.let { prev ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Dibanding ${banding?.let { rentang(it.from, it.to) } ?: "${prev.from} – ${prev.to}"}",
                    style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink,
                )
                Text(
                    "Pengeluaran ${arahBanding(data.expense, prev.expense)} (${rupiah(prev.expense)}) · " +
                        "pemasukan ${arahBanding(data.income, prev.income)} (${rupiah(prev.income)})",
                    style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.muted,
                )
                // An extra note about the comparison, shown only when the period provides one.
                banding?.let { Text(it.ket, style = MaterialTheme.typography.bodySmall, color = Kp.colors.faint) }
            }
        }
        // The note appears when either loan-principal flow is above zero.
        if (data.financing.inflow > 0L || data.financing.outflow > 0L) {
            InfoPlate(
                "Pokok pinjaman masuk ${rupiah(data.financing.inflow)} dan keluar ${rupiah(data.financing.outflow)} " +
                    "tidak dihitung sebagai pemasukan atau pengeluaran.",
            )
        }
        // Anggaran hanya untuk periode sebulan.
        val bulan = periode.bulan
        // A missing budget counts as zero, which hides the strip along with a non-monthly period.
        val rencana = data.budget?.planned ?: 0L
        if (bulan != null && rencana > 0L) {
            BudgetPace(
                terpakai = data.expense,
                rencana = rencana,
                month = bulan,
                onDetail = if (Dest.Budget in ctx.destinations) ({ ctx.navigate(Dest.Budget) }) else null,
            )
        }
        SectionTitle("Pengeluaran terbesar", actionLabel = "Lihat semua", onAction = onKategori)
        // Only the five largest expense categories by amount are listed.
        val teratas = data.expenseByCategory.sortedByDescending { it.amount }.take(5)
        if (teratas.isEmpty()) {
            Text("Belum ada pengeluaran pada periode ini.", style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted)
        } else {
            val groups = LocalReference.current
            val pos = teratas.map {
                // The colour comes from the category's group colour slot; an unknown group or a
                // group without a slot passes null to groupColor.
                PosTerpakai(it.id, it.name, it.amount, it.count, Kp.colors.groupColor(groups.group(it.groupId)?.let { g -> slotOf(g) }))
            }
            PeringkatList(
                pos.map { p ->
                    Peringkat(
                        p.nama, "${p.transaksi} transaksi · ${persen(p.jumlah, data.expense)}", p.jumlah, p.warna,
                        onClick = { buka(Telusur(p.nama, periode.label, "out", kategoriId = p.id, jumlah = p.jumlah, transaksi = p.transaksi, total = data.expense, periode = periode)) },
                    )
                },
                data.expense,
            )
        }
        KeBulanIni(keBulanIni)
    }
}

/** Slot warna pos (1..n); Group menyimpannya bila ada. */
private fun slotOf(group: id.nordeto.keuangan.data.Group): Int? = group.color

/** Rincian per pos dan kategori, untuk pengeluaran ("out") atau pemasukan ("in"). */
@Composable
internal fun KategoriView(
    data: Summary,
    periode: Periode,
    sisi: String,
    onSisi: (String) -> Unit,
    keBulanIni: (() -> Unit)?,
    buka: (Telusur) -> Unit,
) {
    val ref = LocalReference.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SegmentedChoice(options = listOf("out" to "Pengeluaran", "in" to "Pemasukan"), selected = sisi, onSelect = onSisi)
        // Any side except "in" is treated as expenses.
        val keluar = sisi != "in"
        val total = if (keluar) data.expense else data.income
        val baris = if (keluar) data.expenseByCategory else data.incomeByCategory
        Text(
            "${if (keluar) "Pengeluaran" else "Pemasukan"} ${periode.teks}: ${rupiah(total)}",
            style = MaterialTheme.typography.titleSmall.merge(Num), color = Kp.colors.ink,
        )
        if (baris.isEmpty()) {
            EmptyState(Icons.Outlined.BarChart, "Belum ada ${if (keluar) "pengeluaran" else "pemasukan"}", "Tidak ada transaksi pada periode ini.")
        } else {
            // The per-group breakdown is only for expenses. It appears when there are grouped
            // amounts or a positive ungrouped amount, and then adds the "Per kategori" heading
            // above the category list.
            if (keluar && (data.expenseByGroup.isNotEmpty() || data.expenseUngrouped.amount > 0L)) {
                SectionTitle("Per pos")
                val perPos = data.expenseByGroup.sortedByDescending { it.amount }.map { g ->
                    val group = ref.group(g.groupId)
                    // A group id not found in the reference data is labelled "Pos".
                    Peringkat(group?.name ?: "Pos", "${g.count} transaksi · ${persen(g.amount, total)}", g.amount,
                        Kp.colors.groupColor(group?.let { slotOf(it) }), kotak = true)
                } + listOfNotNull(
                    data.expenseUngrouped.takeIf { it.amount > 0L }?.let {
                        Peringkat("Tanpa pos", "${it.count} transaksi · ${persen(it.amount, total)}", it.amount, Kp.colors.seriesRest, kotak = true)
                    },
                )
                PeringkatList(perPos, total)
                SectionTitle("Per kategori")
            }
            PeringkatList(
                baris.sortedByDescending { it.amount }.map { r ->
                    val warna = if (keluar) Kp.colors.groupColor(ref.group(r.groupId)?.let { slotOf(it) }) else Kp.colors.good
                    Peringkat(
                        r.name, "${r.count} transaksi · ${persen(r.amount, total)}", r.amount, warna,
                        onClick = {
                            buka(Telusur(r.name, ref.group(r.groupId)?.name ?: periode.label, if (keluar) "out" else "in",
                                kategoriId = r.id, jumlah = r.amount, transaksi = r.count, total = total, periode = periode))
                        },
                    )
                },
                total,
            )
        }
        KeBulanIni(keBulanIni)
    }
}

/** Pengeluaran per pemegang akun, lalu pembagian uang ke tiap pemegang. */
@Composable
internal fun PemegangView(data: Summary, periode: Periode, ctx: ScreenContext, buka: (Telusur) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Pengeluaran per pemegang, ${periode.teks}",
            style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink,
        )
        if (data.expenseByHolder.isEmpty()) {
            EmptyState(Icons.Outlined.BarChart, "Belum ada pengeluaran", "Tidak ada transaksi pada periode ini.")
        } else {
            PeringkatList(
                data.expenseByHolder.sortedByDescending { it.amount }.mapIndexed { i, h ->
                    Peringkat(
                        if (h.id == ctx.user.id) "${h.name} (Anda)" else h.name,
                        listOfNotNull(h.roleLabel, "${h.count} transaksi", persen(h.amount, data.expense)).joinToString(" · "),
                        h.amount,
                        Kp.colors.series.getOrElse(i) { Kp.colors.seriesRest },
                        onClick = {
                            buka(Telusur(h.name, h.roleLabel ?: periode.label, "out", pemegangId = h.id,
                                jumlah = h.amount, transaksi = h.count, total = data.expense, periode = periode))
                        },
                    )
                },
                data.expense,
            )
        }
        // The money-distribution section appears only when the summary has at least one
        // distribution.
        if (data.distributions.isNotEmpty()) {
            SectionTitle("Uang yang dibagikan")
            Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(Kp.colors.surface)) {
                data.distributions.forEachIndexed { i, d ->
                    if (i > 0) HorizontalDivider(color = Kp.colors.line)
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(listOfNotNull(d.holder, d.roleLabel).joinToString(" · "), style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink)
                        Text(
                            "Menerima ${rupiah(d.received)} (${d.transfers}× pindah saldo) · memakai ${rupiah(d.spent)}",
                            style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.muted,
                        )
                    }
                }
            }
        }
    }
}

/** Arus kas bulanan: pemasukan dan pengeluaran tiap bulan sebagai batang, lalu totalnya. */
@Composable
internal fun ArusView(rows: List<CashflowMonth>, periode: Periode, ctx: ScreenContext, keBulanIni: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no months, only the empty state and the back-to-month button are shown, and the
        // rest of the column is skipped.
        if (rows.isEmpty()) {
            EmptyState(Icons.Outlined.BarChart, "Belum ada data arus kas", null)
            KeBulanIni(keBulanIni)
            return@Column
        }
        val bulanIni = YearMonth.now()
        // Months in the current year show only the short month name; other years add year % 100.
        // For example, 2023-05 shows bulanPendek() followed by " 23". A month string that does not
        // parse is shown as it is.
        fun label(m: String) = runCatching { YearMonth.parse(m) }.getOrNull()?.let {
            if (it.year == bulanIni.year) it.bulanPendek() else "${it.bulanPendek()} ${it.year % 100}"
        } ?: m
        Text(
            "${rows.size} bulan sampai ${label(rows.last().month)}${if (periode.berjalan) " (berjalan)" else ""}",
            style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink,
        )
        // The highest single income or expense value across all months sets full bar height, and
        // it is at least 1, so the division below never divides by zero. For example, income
        // 3,000,000 against a peak of 4,000,000 fills 0.75 of the height.
        val puncak = rows.maxOf { maxOf(it.income, it.expense) }.coerceAtLeast(1L)
        // Batang: hijau = pemasukan, gelap = pengeluaran.
        Row(
            Modifier.fillMaxWidth().height(140.dp).clip(MaterialTheme.shapes.medium).background(Kp.colors.surface).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            rows.forEach { r ->
                Row(Modifier.weight(1f).fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.weight(1f).fillMaxHeight(r.income.toFloat() / puncak).clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)).background(Kp.colors.good))
                    Box(Modifier.weight(1f).fillMaxHeight(r.expense.toFloat() / puncak).clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)).background(Kp.colors.ink))
                }
            }
        }
        Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(Kp.colors.surface)) {
            // The list is reversed, so the last row of the input comes first in the table.
            rows.asReversed().forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label(r.month), style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink, modifier = Modifier.width(72.dp))
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                        Text("+${rupiah(r.income)}", style = MaterialTheme.typography.bodyMedium.merge(Num), color = Kp.colors.good)
                        Text("\u2212${rupiah(r.expense)}", style = MaterialTheme.typography.bodyMedium.merge(Num), color = Kp.colors.ink)
                        Text(
                            "Sisa ${if (r.saved < 0) "\u2212" else ""}${rupiah(abs(r.saved))}",
                            style = MaterialTheme.typography.bodySmall.merge(Num),
                            color = if (r.saved < 0) Kp.colors.bad else Kp.colors.muted,
                        )
                    }
                }
            }
        }
        // Totals span every month in the window. The average uses integer division by the row
        // count, which is never zero here because of the early return. For example, 1,000,000 over
        // 3 months shows rupiah(333333).
        val masuk = rows.sumOf { it.income }
        val keluar = rows.sumOf { it.expense }
        Text(
            "Total: masuk ${rupiah(masuk)} · keluar ${rupiah(keluar)} · rata-rata keluar ${rupiah(keluar / rows.size)} per bulan",
            style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.muted,
        )
        // The note appears when any month has a loan-principal flow in either direction.
        if (rows.any { it.financingIn > 0L || it.financingOut > 0L }) {
            Text(
                "Pokok pinjaman tidak termasuk di angka ini.",
                style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted,
            )
        }
        // The hint appears only for periods longer than one month, and only when the Transactions
        // destination is available.
        if (Dest.Transactions in ctx.destinations && periode.bulan == null) {
            Text("Ketuk Ringkasan untuk rincian periode ini.", style = MaterialTheme.typography.bodySmall, color = Kp.colors.faint)
        }
        KeBulanIni(keBulanIni)
    }
}
