package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.runtime.Composable

/**
 * Pintu ke daftar transaksi kategori ini. Dipakai sudah atau belum sama saja,
 * jumlahnya ditampilkan saat sudah terpakai.
 */
@Composable
internal fun CategoryTransactionsRow(n: Int, onTransactions: () -> Unit) = KasActionRow(
    icon = Icons.AutoMirrored.Outlined.List,
    title = if (n > 0) "Lihat $n transaksinya" else "Lihat transaksinya",
    onClick = onTransactions,
)
