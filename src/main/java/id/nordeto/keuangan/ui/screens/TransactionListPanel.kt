/*
 * Turns the caller's MutableState holders into plain values and callbacks for
 * TransactionListContent, so all state stays owned by the caller. Month, type and chip-removal
 * changes also set opened to null, clearing the opened transaction id. Query edits and clearing
 * all filters leave opened untouched.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader
import java.time.YearMonth

/** Konten daftar transaksi beserta penanganan bulan, filter dan pencarian. */
@Composable
internal fun TransactionListPanel(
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
    // month must be non-null when this panel is composed, or the `!!` throws. A chip key other
    // than the three handled clears no filter, but it still runs the label check and resets
    // opened.
    TransactionListContent(
        ctx = ctx,
        state = loader.state,
        reload = loader.reload,
        month = month!!,
        onMonthChange = { monthText.value = it.toString(); opened.value = null },
        type = type.value,
        onTypeChange = { type.value = it; opened.value = null },
        query = query.value,
        onQueryChange = { query.value = it },
        onTx = { opened.value = it },
        filterChips = chips,
        onAddFilter = { askFilter.value = true },
        onChipRemoved = { key ->
            when (key) {
                "account" -> accountId.value = null
                "category" -> categoryId.value = null
                "holder" -> holderId.value = null
            }
            // Bila semua filter sheet sudah lepas, hapus label filter.
            if (accountId.value == null && categoryId.value == null && holderId.value == null) {
                // Example: removing the account chip while a category is still set keeps the
                // label. Removing the last remaining chip clears it.
                filterLabel.value = null
            }
            opened.value = null
        },
        onClearFilters = {
            clearSheetFilters()
            type.value = ""
            query.value = ""
        },
    )
}
