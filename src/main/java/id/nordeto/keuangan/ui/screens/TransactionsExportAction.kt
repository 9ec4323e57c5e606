/*
 * Shows a toolbar button that exports the transactions the loader currently holds as CSV and hands
 * the result to shareCsv. No reload is triggered, so the file reflects whatever data the loader
 * last produced. An empty result only shows a notice.
 */
package id.nordeto.keuangan.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.shareCsv

/** Tombol aksi ekspor CSV transaksi periode [from]–[to]. */
@Composable
internal fun TransactionsExportAction(
    loader: Loader<TransactionList>,
    ctx: ScreenContext,
    context: Context,
    from: String,
    to: String,
) {
    IconButton(onClick = { exportTransactions(loader, ctx, context, from, to) }) {
        Icon(Icons.Outlined.FileDownload, contentDescription = "Ekspor CSV")
    }
}

private fun exportTransactions(
    loader: Loader<TransactionList>,
    ctx: ScreenContext,
    context: Context,
    from: String,
    to: String,
) {
    // A loader with no value yet, or with null data, yields an empty list, so both cases hit the
    // check below.
    val rows = loader.value?.data.orEmpty()
    if (rows.isEmpty()) {
        ctx.notify("Tidak ada transaksi untuk diekspor.")
        return
    }
    // from and to go into the file name verbatim, so "a" and "b" give transaksi-a-b.csv.
    shareCsv(context, "transaksi-$from-$to.csv", transactionCsv(rows))
}
