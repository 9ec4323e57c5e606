/*
 * Fills the pull-to-refresh box's content slot by wrapping a DebtListPane in KwReadable. It passes
 * the rows, the payable flag, the context and the opened state through unchanged.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.ScreenContext

internal class DebtsRefreshContent(
    private val rows: List<Debt>,
    private val payable: Boolean,
    private val ctx: ScreenContext,
    private val opened: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // A new pane is built on each composition, which costs little because it only holds
        // references to the shared state.
        KwReadable { DebtListPane(rows = rows, payable = payable, ctx = ctx, opened = opened)() }
    }
}
