/*
 * Renders a one-month budget summary from the amounts spent, planned and outside the budget.
 * BudgetPace works out the remainder and whether the month is the current one. From these it picks
 * the headline label and colour, the day marker on the progress line and one pace note. The note
 * comes from a when chain whose branch order sets priority.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.ProgressLine
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.namaBulan
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.YearMonth
import kotlin.math.roundToInt

/**
 * Ringkasan anggaran satu bulan: judul bulan, sisa (atau kelebihan) besar,
 * baris angka terpakai, garis kemajuan dengan penanda hari untuk bulan
 * berjalan, catatan laju, lalu pengeluaran di luar anggaran bila ada.
 *
 * Tidak menampilkan apa pun bila rencana nol atau kurang.
 */
@Composable
fun BudgetPace(
    terpakai: Long,
    rencana: Long,
    month: YearMonth,
    onDetail: (() -> Unit)?,
    luar: Long = 0L,
) {
    // Returning here also keeps every later division by rencana away from zero.
    if (rencana <= 0) return
    val c = Kp.colors
    val sisa = rencana - terpakai
    // Only the current month gets a day marker or a live pace note, and hariIni feeds the
    // arithmetic only on those paths.
    val berjalan = month == YearMonth.now()
    val hariIni = hariIni().dayOfMonth
    val jumlahHari = month.lengthOfMonth()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (onDetail != null) 44.dp else 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // substringBefore keeps namaBulan's text up to its first space, or the whole text if
            // it has no space.
            Text(
                "Anggaran ${namaBulan(month).substringBefore(' ')}",
                style = MaterialTheme.typography.titleMedium,
                color = c.ink,
                modifier = Modifier.weight(1f),
            )
            onDetail?.let {
                KpTextButton(
                    onClick = it,
                    contentPadding = PaddingValues(start = 12.dp),
                ) { Text("Detail anggaran") }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A negative remainder is shown as a positive excess. For example, 1,200,000 spent of
            // 1,000,000 gives sisa -200,000, which shows "Lebih" with 200,000 in the bad colour.
            val (nominalSisa, labelSisa) = if (sisa >= 0) rupiah(sisa) to "Sisa " else rupiah(-sisa) to "Lebih "
            Text(
                labelSisa + nominalSisa,
                style = MaterialTheme.typography.titleLarge.merge(Num),
                color = if (sisa >= 0) c.ink else c.bad,
            )
            // The percentage is not capped, so the same example reads 120%.
            Text(
                "Terpakai ${rupiah(terpakai)} dari ${rupiah(rencana)} " +
                    "(${(terpakai.toDouble() * 100 / rencana).roundToInt()}%)",
                style = MaterialTheme.typography.bodySmall,
                color = c.muted,
            )
        }

        // Progress can exceed 1 when overspent. The pace marker is day over month length, for
        // example day 15 of 30 gives 0.5.
        ProgressLine(
            progress = terpakai.toFloat() / rencana,
            color = c.ink,
            pace = when {
                !berjalan -> null
                else -> hariIni.toFloat() / jumlahHari
            },
            paceColor = c.lineStrong,
        )

        // Catatan laju: ikon, warna ikon, dan teks di bawah garis kemajuan.
        val sisaHari = jumlahHari - hariIni
        val catatan: Triple<ImageVector, Color, String>? = when {
            // This branch comes first, so the later current-month branches can assume sisa is at
            // least zero.
            berjalan && sisa < 0 ->
                Triple(
                    Icons.Outlined.WarningAmber,
                    c.bad,
                    if (sisaHari > 0) "Anggaran sudah terlampaui, masih $sisaHari hari lagi." else "Anggaran bulan ini terlampaui.",
                )
            berjalan && sisaHari > 0 -> {
                // Multiplying before dividing keeps Long precision. For example, 3,000,000 on day
                // 10 of 30 gives 1,000,000 planned so far.
                val rencanaSejauh = rencana * hariIni / jumlahHari
                // This warns only when spending runs more than 5% of the whole plan ahead. In the
                // example that means above 1,150,000. The on-pace daily figure is rounded down to
                // whole thousands, so 123,456 becomes 123,000. The guard sisaHari > 0 keeps both
                // divisions safe.
                if (terpakai - rencanaSejauh > rencana * 0.05)
                    Triple(
                        Icons.Outlined.WarningAmber,
                        c.ink,
                        "Lebih cepat dari rencana. Agar cukup $sisaHari hari lagi: paling banyak ${rupiah(sisa / sisaHari)} per hari.",
                    )
                else
                    Triple(
                        Icons.Outlined.CheckCircle,
                        c.good,
                        "Sesuai laju. Masih ${rupiah(sisa)} untuk $sisaHari hari, sekitar ${rupiah(sisa / sisaHari / 1000 * 1000)} per hari.",
                    )
            }
            // This is reached only on the last day, when sisaHari is 0 and nothing is overspent.
            berjalan -> Triple(Icons.Outlined.CheckCircle, c.good, "Hari terakhir bulan ini, anggaran masih cukup.")
            // Any month other than the current one lands here, and only an overspent one gets a
            // note.
            sisa < 0 -> Triple(
                Icons.Outlined.WarningAmber,
                c.bad,
                "Bulan sudah selesai. Garis tegak = batas anggaran, merah = kelebihannya.",
            )
            else -> null
        }
        // The icon has no content description because the text beside it carries the meaning.
        catatan?.let { (ikon, warna, teks) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    ikon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = warna,
                )
                Text(teks, style = MaterialTheme.typography.bodySmall, color = c.ink, modifier = Modifier.weight(1f))
            }
        }
        // This figure appears only when positive and is kept apart from terpakai and the
        // percentage.
        if (luar > 0) {
            Text(
                "Di luar anggaran: ${rupiah(luar)}",
                style = MaterialTheme.typography.bodySmall.merge(Num),
                color = c.muted,
            )
        }
    }
}
