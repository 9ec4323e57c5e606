/*
 * Wraps the transaction list panel in a ReadableWidth container capped at 840 dp. Every argument
 * passes through unchanged, so the width cap is the only thing this layer adds.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader
import java.time.YearMonth

/** Membatasi lebar konten daftar transaksi agar tetap terbaca di layar lebar. */
@Composable
internal fun ReadableWidthPanel(
    ctx: ScreenContext,
    loader: Loader<TransactionList>,
    month: YearMonth?,
    monthText: MutableState<String>,
    opened: MutableState<Int?>,
    type: MutableState<String>,
    query: MutableState<String>,
    chips: List<Pair<String, String>>,
    askFilter: MutableState<Boolean>,
    accountId: MutableState<Int?>,
    categoryId: MutableState<Int?>,
    holderId: MutableState<Int?>,
    filterLabel: MutableState<String?>,
    clearSheetFilters: () -> Unit,
) {
    ReadableWidth(maxWidth = 840.dp) {
        // Filter, month and selection states stay MutableState so the inner panel can write back
        // to the caller's state directly.
        TransactionListPanel(
            ctx, loader, month, monthText, opened, type, query, chips, askFilter,
            accountId, categoryId, holderId, filterLabel, clearSheetFilters,
        )
    }
}
