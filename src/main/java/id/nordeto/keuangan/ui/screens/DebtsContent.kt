/*
 * Renders the debts screen body for an already loaded list. It filters the list by the selected
 * kind, then shows either an empty state with an add action or a pull-to-refresh list. The kind,
 * refreshing and opened states are shared with the switcher, header pill and list pane, and
 * reloads go through the loader.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader

internal class DebtsContent(
    private val payable: Boolean,
    private val canManage: Boolean,
    private val ctx: ScreenContext,
    private val kind: MutableState<String>,
    private val loader: Loader<List<Debt>>,
    private val refreshing: MutableState<Boolean>,
    private val opened: MutableState<Int>
) {
    /**
     * PullToRefreshBox is an experimental Material3 API, so this opt-in is needed for the call to
     * compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(debts: List<Debt>) {
        // Rows are refiltered on each composition, so switching kind changes what is shown without
        // a reload.
        val rows = debts.filter { it.kind == kind.value }
        // On refresh, refreshing is set to true before reload() is called. Setting it back to
        // false is left to code outside this class.
        if (rows.isEmpty()) DebtsEmpty(
            payable = payable,
            canManage = canManage,
            onAdd = {
                ctx.openForm(FormRequest.NewDebt(kind.value))
            }) else PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                loader.reload()
            },
            modifier = Modifier.fillMaxSize(),
            content = { DebtsRefreshContent(rows = rows, payable = payable, ctx = ctx, opened = opened)(this) })
    }
}
