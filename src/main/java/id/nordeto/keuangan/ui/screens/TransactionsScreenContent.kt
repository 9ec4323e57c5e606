/*
 * Wraps the month's transaction panel in a pull-to-refresh container that fills the screen, then
 * insets by the scaffold padding. A pull sets refreshing to true and increments pulls. Nothing
 * here sets refreshing back to false, so whoever holds that state must clear it. Every other state
 * and callback goes straight to ReadableWidthPanel.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader
import java.time.YearMonth
import kotlin.Pair

@Composable
internal fun TransactionsScreenContent(
    padding: PaddingValues,
    refreshing: MutableState<Boolean>,
    pulls: MutableIntState,
    ctx: ScreenContext,
    loader: Loader<TransactionList>,
    month: YearMonth,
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
    // isRefreshing mirrors refreshing.value, so the spinner stays visible until that state is
    // reset elsewhere.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        // Each pull bumps the counter so the list reloads
        onRefresh = { refreshing.value = true; pulls.intValue += 1 },
        modifier = Modifier.fillMaxSize().padding(padding)
    ) {
        // Arguments pass through unchanged in the panel's own order. Only padding, refreshing and
        // pulls are used at this level.
        ReadableWidthPanel(ctx, loader, month, monthText, opened, type, query, chips, askFilter,
            accountId, categoryId, holderId, filterLabel, clearSheetFilters)
    }
}
