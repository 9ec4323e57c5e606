package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.ScreenContext

/**
 * Content of the pull-to-refresh box, which passes its BoxScope in.
 */
internal class DebtsScreen4_2_1_2_3(
    private val rows: List<Debt>,
    private val payable: Boolean,
    private val ctx: ScreenContext,
    private val openedDelegate: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The debt list is rendered inside KwReadable.
        KwReadable { DebtsScreen4_2_1_2_3_1(rows = rows, payable = payable, ctx = ctx, openedDelegate = openedDelegate)() }
    }
}
