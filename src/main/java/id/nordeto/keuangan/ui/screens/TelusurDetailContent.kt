package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/**
 * Kepala detail telusur: arah + periode, total sebagai headline, lalu banyak transaksi dan porsinya
 * dari seluruh pengeluaran/pemasukan.
 *  - Total memakai headlineLarge + num.
 *  - Warna total: pemasukan bukan nol → hijau (`good`), selain itu → netral (`ink`).
 */
@Composable
internal fun DetailHeader(keluar: Boolean, t: Telusur, rows: List<Transaction>?) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // "Pengeluaran …" / "Pemasukan …" diikuti teks periodenya.
        Text(
            "${if (keluar) "Pengeluaran" else "Pemasukan"} ${t.periode.teks}",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        // A zero total is shown unsigned, so neither "+" nor "−" appears before zero. Otherwise
        // the sign follows the direction, and expenses use the typographic minus "−" rather than a
        // hyphen.
        val uang = if (t.jumlah == 0L) rupiah(0) else "${if (keluar) "−" else "+"}${rupiah(t.jumlah)}"
        Text(
            uang,
            style = MaterialTheme.typography.headlineLarge.merge(Num),
            color = if (keluar || t.jumlah == 0L) Kp.colors.ink else Kp.colors.good,
        )
        // Pendamping total: banyak transaksi + porsinya dari seluruh pengeluaran/pemasukan.
        // Memakai t.transaksi bila diketahui (>= 0); kalau tidak, dihitung dari baris yang tidak dibatalkan.
        // Tanpa baris, hitungannya disembunyikan.
        val jumlahTx = if (t.transaksi >= 0) t.transaksi else rows?.count { !it.cancelled }
        // The percentage part is skipped when t.total is zero or negative, so persen never gets a
        // zero total. Null parts drop out, and the rest join with " · ", as in "12 transaksi · …
        // dari seluruh pengeluaran".
        val detail = listOfNotNull(
            jumlahTx?.let { "$it transaksi" },
            if (t.total > 0L) "${persen(t.jumlah, t.total)} dari seluruh ${if (keluar) "pengeluaran" else "pemasukan"}" else null,
        ).joinToString(" · ")
        // This line is drawn even when both parts are absent and the text is empty.
        Text(
            detail,
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
    }
}
